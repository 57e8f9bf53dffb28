package io.telrarel.orknux.server.design

/** The page a document prints on: sheet size in millimetres, margins, portrait or landscape. */
data class DocumentPage(val widthMm: Double, val heightMm: Double, val marginMm: Double) {
    companion object {
        fun of(held: DesignDocument): DocumentPage {
            // An unknown or missing page size falls back to A4 rather than failing.
            val size = DocumentPageSize.of(held.pageSize) ?: DocumentPageSize.A4
            val landscape = DocumentOrientation.of(held.orientation) == DocumentOrientation.LANDSCAPE
            val margins = DocumentMargins.of(held.margins) ?: DocumentMargins.NORMAL
            // Landscape swaps the sheet's width and height, so an A4 landscape page is 297 by 210
            // mm.
            return if (landscape) DocumentPage(size.heightMm, size.widthMm, margins.mm)
            else DocumentPage(size.widthMm, size.heightMm, margins.mm)
        }
    }
}

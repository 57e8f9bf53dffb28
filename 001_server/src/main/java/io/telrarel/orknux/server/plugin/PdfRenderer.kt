package io.telrarel.orknux.server.plugin

import org.springframework.stereotype.Component

/**
 * Opens PDFs from a [PdfSource] for those who need their pages, such as the chat's attachment
 * shelf, which tells the model how long a document is before it reads it.
 */
@Component
class PdfRenderer {

    /** How many pages the PDF has. */
    fun pages(source: PdfSource): Int = source.load().use { it.numberOfPages }
}

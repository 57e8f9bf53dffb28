package io.telrarel.orknux.server.design

/** The sheet a [DesignDocument]'s book prints on — width, height and what the printed CSS should call it. */
enum class DocumentPageSize(
    val widthMm: Double,
    val heightMm: Double,
    val css: String,
) {
    /**
     * Sizes are portrait, width before height, in millimetres.
     */
    A3(297.0, 420.0, css = "A3"),
    A4(210.0, 297.0, css = "A4"),
    A5(148.0, 210.0, css = "A5"),
    /**
     * Letter and legal are 8.5 by 11 and 8.5 by 14 inches at 25.4 mm an inch.
     */
    LETTER(215.9, 279.4, css = "letter"),
    LEGAL(215.9, 355.6, css = "legal");

    companion object {
        /** The page size a caller asked for by name, or null when it names no known size. */
        fun of(asked: String?): DocumentPageSize? = entries.firstOrNull { it.name.equals(asked?.trim(), ignoreCase = true) }
    }
}

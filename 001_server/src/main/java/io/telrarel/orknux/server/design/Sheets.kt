package io.telrarel.orknux.server.design

/**
 * The limits of a worksheet.
 */
object Sheets {

    /** The most characters in a name. */
    const val NAME_LENGTH = 200

    /** The most characters in a tab's name. */
    const val TAB_NAME_LENGTH = 31

    /** The most tabs in a workbook. */
    const val TABS_MOST = 50

    /** The most characters in a single cell. */
    const val CELL_LENGTH = 32767

    /** The most columns, up to XFD. */
    const val COLUMNS_MOST = 16_384

    /** The most rows. */
    const val ROWS_MOST = 1_048_576

    /**
     * The fewest pixels, and the most, a column's width is held to.
     */
    const val WIDTH_LEAST = 16
    /**
     * Widths outside these are held to them, not refused.
     */
    const val WIDTH_MOST = 2000

    /** The name of the one tab an empty workbook has. */
    const val FIRST_TAB = "Sheet1"

    /**
     * The characters a tab's name may not hold.
     */
    const val TAB_NAME_REFUSED = "[]:*?/\\"
}

package io.telrarel.orknux.server.design

/**
 * Everything one tab of a sheet holds: its name and its cells.
 *
 * @property cells Values keyed by cell address.
 */
data class SheetTab(
    val name: String,
    val cells: Map<String, String>,
    /** Column widths keyed by column. */
    val widths: Map<String, Int> = emptyMap(),
    /** Per-cell formats keyed by address. */
    val formats: Map<String, SheetCellFormat> = emptyMap()
)

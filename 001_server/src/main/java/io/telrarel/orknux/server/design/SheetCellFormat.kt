/*
 * Holds one cell's formatting as an immutable value whose defaults mean "unset", and turns it into
 * a map that keeps only properties differing from those defaults. NONE is the all-default
 * instance, so a format equal to it produces an empty map.
 */
package io.telrarel.orknux.server.design

/**
 * Formatting for one cell; only the set properties are stored.
 */
data class SheetCellFormat(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: String? = null,
    val fill: String? = null,
    val align: String? = null,
    val wrap: Boolean = false,
    val number: String? = null,
    val decimals: Int? = null,
    val currency: String? = null,
    val border: List<String> = emptyList(),
    val borderColor: String? = null,
    val ungrouped: Boolean = false,
) {
    /**
     * Data-class equality compares every property, so any single set property, including
     * ungrouped, makes this false.
     */
    fun isEmpty() = this == NONE

    /** The stored map form; unset properties are omitted. */
    fun asMap(): Map<String, Any> = buildMap {
        if (bold) put("bold", true)
        if (italic) put("italic", true)
        if (underline) put("underline", true)
        if (strike) put("strike", true)
        color?.let { put("color", it) }
        fill?.let { put("fill", it) }
        align?.let { put("align", it) }
        if (wrap) put("wrap", true)
        number?.let { put("number", it) }
        // A decimals value of 0 is still stored; only null is skipped.
        decimals?.let { put("decimals", it) }
        currency?.let { put("currency", it) }
        // An empty border list counts as unset, matching the default.
        if (border.isNotEmpty()) put("border", border)
        borderColor?.let { put("borderColor", it) }
        if (ungrouped) put("ungrouped", true)
    }

    companion object {
        val NONE = SheetCellFormat()
    }
}

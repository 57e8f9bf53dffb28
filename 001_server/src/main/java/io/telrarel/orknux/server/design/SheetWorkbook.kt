package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.design.Sheets.CELL_LENGTH
import io.telrarel.orknux.server.design.Sheets.FIRST_TAB
import io.telrarel.orknux.server.design.Sheets.TABS_MOST
import io.telrarel.orknux.server.design.Sheets.TAB_NAME_LENGTH
import io.telrarel.orknux.server.design.Sheets.TAB_NAME_REFUSED
import io.telrarel.orknux.server.design.Sheets.WIDTH_LEAST
import io.telrarel.orknux.server.design.Sheets.WIDTH_MOST

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * A worksheet, read and written.
 */
class SheetWorkbook(private val mapper: ObjectMapper) {

    /**
     * A workbook read from its JSON. A blank or missing workbook is one empty tab.
     *
     * @throws SheetWorkbookInvalidException when the workbook is not readable.
     */
    fun read(workbook: String?): List<SheetTab> {
        // Both null and a string of only spaces give the one empty tab, named FIRST_TAB, without
        // the mapper being asked.
        if (workbook.isNullOrBlank()) return listOf(SheetTab(FIRST_TAB, emptyMap()))
        val node = try {
            mapper.readTree(workbook)
        } catch (failed: Exception) {
            // Any failure of the mapper becomes the one refusal, so the person saving reads why
            // rather than a parser's message.
            throw SheetWorkbookInvalidException("it is not JSON")
        }
        val list = when {
            // A workbook may come wrapped as an object with a "tabs" list or as the bare list; an
            // object without such a list is refused.
            node.isObject && node.path("tabs").isArray -> node.path("tabs")
            node.isArray -> node
            else -> throw SheetWorkbookInvalidException("tabs has to be a list")
        }
        if (list.isEmpty) throw SheetWorkbookInvalidException("a workbook needs at least one tab")
        // Counted before any tab is read, so a list of 51 tabs is refused without a name of it
        // being checked.
        if (list.size() > TABS_MOST) throw SheetWorkbookInvalidException("a workbook holds at most $TABS_MOST tabs")
        val taken = mutableSetOf<String>()
        // Each tab is checked against the names of the tabs before it only, so of two tabs called
        // "Data" and "data" the second is the one named in the error.
        return (0 until list.size()).map { at ->
            val read = tab(list.get(at), at, taken)
            // Kept in lower case so that names differing only in case count as the same.
            taken += read.name.lowercase()
            read
        }
    }

    /**
     * A workbook as JSON: the tabs, in the order they stand.
     */
    fun write(tabs: List<SheetTab>): String =
        mapper.writeValueAsString(mapOf("tabs" to tabs.map { shown(it) }))

    /**
     * A tab as a map: its name, its cells ordered by row and then column, and its column widths
     * and cell formats where it has any.
     */
    fun shown(tab: SheetTab): Map<String, Any> = buildMap {
        put("name", tab.name)
        put("cells", ordered(tab.cells))
        // Sorted by length first, then by letters, so columns stand as a sheet shows them: "B",
        // "Z", "AA", not "AA", "B", "Z".
        if (tab.widths.isNotEmpty()) put("widths", tab.widths.toSortedMap(compareBy({ it.length }, { it })))
        if (tab.formats.isNotEmpty()) put("formats", ordered(tab.formats).mapValues { (_, format) -> format.asMap() })
    }

    /**
     * A tab's name, trimmed: at most [TAB_NAME_LENGTH] characters, none of [TAB_NAME_REFUSED],
     * no apostrophe at either end, and not the name of another tab, whatever its case.
     *
     * @throws SheetWorkbookInvalidException when the name will not do.
     */
    fun tabName(said: String?, taken: Set<String>, at: Int): String {
        val name = said?.trim().orEmpty()
        if (name.isEmpty()) throw SheetWorkbookInvalidException("tab ${at + 1} needs a name")
        if (name.length > TAB_NAME_LENGTH) {
            throw SheetWorkbookInvalidException("tab $name has a name longer than $TAB_NAME_LENGTH characters")
        }
        // The apostrophe is refused only at the ends; "Bob's" is allowed, "'Bob" is not.
        if (name.any { sign -> sign in TAB_NAME_REFUSED } || name.startsWith("'") || name.endsWith("'")) {
            throw SheetWorkbookInvalidException("tab $name has a name with one of $TAB_NAME_REFUSED in it, or starts or ends with an apostrophe")
        }
        // Expects taken to hold lower-cased names, as read keeps it.
        if (name.lowercase() in taken) throw SheetWorkbookInvalidException("two tabs are called $name")
        return name
    }

    /**
     * A cell as it is kept. The address has to be one; the text has to fit; an empty cell is
     * not kept at all.
     *
     * @return nothing where the cell is empty, the address and what it holds where it is not.
     * @throws SheetWorkbookInvalidException when the address is not a cell, or the text is
     *                                       longer than a cell can take.
     */
    fun cell(address: String, value: String?, tab: String): Pair<String, String>? {
        // The address is checked before the value, so a bad address is refused even where the cell
        // is empty.
        val at = SheetCellAt.of(address)
            ?: throw SheetWorkbookInvalidException("$address in tab $tab is not a cell; a cell is a column and a row, such as B4")
        if (value.isNullOrEmpty()) return null
        // The reported name is the one SheetCellAt gives, which may differ from the address as
        // written.
        if (value.length > CELL_LENGTH) throw SheetWorkbookInvalidException("${at.name} in tab $tab holds more than $CELL_LENGTH characters")
        return at.name to value
    }

    private fun tab(node: JsonNode, at: Int, taken: Set<String>): SheetTab {
        if (!node.isObject) throw SheetWorkbookInvalidException("tab ${at + 1} is not an object")
        val name = tabName(text(node.path("name")), taken, at)
        val cells = node.path("cells")
        if (!cells.isMissingNode && !cells.isNull && !cells.isObject) {
            throw SheetWorkbookInvalidException("the cells of tab $name have to be an object, from address to what it holds")
        }
        val held = linkedMapOf<String, String>()
        if (cells.isObject) for ((address, value) in cells.properties()) {
            val said = when {
                value.isNull -> null
                value.isString -> value.stringValue()
                // A boolean is kept as TRUE or FALSE; a number keeps the text the mapper gives for
                // it.
                value.isNumber || value.isBoolean -> {
                    val raw = value.asText()
                    if (value.isBoolean) raw.uppercase() else raw
                }
                else -> throw SheetWorkbookInvalidException("$address in tab $name has to hold text or a number")
            }
            // Held by the name SheetCellAt gives, so two spellings of one address meet here.
            cell(address, said, name)?.let { (cell, kept) ->
                // Two addresses can name one cell all the same; the second of them is an
                // error, not a tab that keeps whichever a reader happened to pass last.
                if (cell in held) throw SheetWorkbookInvalidException("tab $name names $cell twice")
                held[cell] = kept
            }
        }
        return SheetTab(name, held, widths(node.path("widths"), name), formats(node.path("formats"), name))
    }

    /**
     * The widths a tab gives its columns, by the column's name, each held between
     * [WIDTH_LEAST] and [WIDTH_MOST] pixels.
     *
     * @throws SheetWorkbookInvalidException when a width names no column, or is not a number.
     */
    private fun widths(node: JsonNode, tab: String): Map<String, Int> {
        // A tab with no widths, or a null, has none, rather than being refused.
        if (node.isMissingNode || node.isNull) return emptyMap()
        if (!node.isObject) {
            throw SheetWorkbookInvalidException("the widths of tab $tab have to be an object, from column to pixels")
        }
        return buildMap {
            for ((letters, width) in node.properties()) {
                val column = SheetCellAt.columnOf(letters.trim())
                    ?: throw SheetWorkbookInvalidException("$letters in the widths of tab $tab is not a column")
                if (!width.isNumber) {
                    throw SheetWorkbookInvalidException("the width of column $letters in tab $tab has to be a number")
                }
                put(
                    SheetCellAt.columnName(column),
                    width.asDouble().toInt().coerceIn(WIDTH_LEAST, WIDTH_MOST),
                )
            }
        }
    }

    /**
     * The formatting a tab gives its cells, by the cell's address.
     *
     * @throws SheetWorkbookInvalidException when a format names no cell, or names one twice.
     */
    private fun formats(node: JsonNode, tab: String): Map<String, SheetCellFormat> {
        if (node.isMissingNode || node.isNull) return emptyMap()
        if (!node.isObject) {
            throw SheetWorkbookInvalidException("the formats of tab $tab have to be an object, from address to formatting")
        }
        val held = linkedMapOf<String, SheetCellFormat>()
        for ((address, said) in node.properties()) {
            val at = SheetCellAt.of(address)
                ?: throw SheetWorkbookInvalidException("$address in the formats of tab $tab is not a cell; a cell is a column and a row, such as B4")
            // Checked before a null or empty format is skipped, so a cell named twice is refused
            // even when one of the formats is null.
            if (at.name in held) throw SheetWorkbookInvalidException("the formats of tab $tab name ${at.name} twice")
            if (said.isNull) continue
            val format = SheetFormats.read(said, "${at.name} in tab $tab")
            // An empty format is not kept.
            if (!format.isEmpty()) held[at.name] = format
        }
        return held
    }

    /**
     * A number given as a name, such as 2024, is taken as its text; anything else counts as no
     * name.
     */
    private fun text(node: JsonNode): String? =
        if (node.isString) node.stringValue() else if (node.isNumber) node.asText() else null

    companion object {
        /** The entries ordered by the row of their address, then by its column. */
        fun <T> ordered(cells: Map<String, T>): Map<String, T> =
            cells.entries
                .sortedWith(compareBy({ SheetCellAt.of(it.key)?.row ?: 0 }, { SheetCellAt.of(it.key)?.column ?: 0 }))
                .associate { it.key to it.value }
    }
}

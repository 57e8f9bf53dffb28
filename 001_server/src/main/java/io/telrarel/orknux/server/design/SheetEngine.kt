package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.embedded.SheetReader
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.poi.ss.formula.FormulaParseException
import org.apache.poi.ss.formula.eval.NotImplementedException
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.FormulaError
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Builds POI workbooks from sheet tabs to compute their cell values, to export
 * them as xlsx or csv, and turns read pages of an imported file into tabs.
 */
class SheetEngine {

    data class Value(val type: String, val value: Any?, val shown: String, val message: String? = null) {
        fun asMap(): Map<String, Any?> = buildMap {
            put("t", type)
            put("v", value)
            put("f", shown)
            message?.let { put("m", it) }
        }
    }

    fun values(tabs: List<SheetTab>, formatted: Boolean = true): List<Pair<String, Map<String, Value>>> =
        built(tabs).use { (book, refused) ->
            val evaluator = book.creationHelper.createFormulaEvaluator()
            // The sheet at sheetIndex is the tab at the same index, because built() creates sheets
            // in tab order.
            tabs.mapIndexed { sheetIndex, tab ->
                val sheet = book.getSheetAt(sheetIndex)
                tab.name to tab.cells.keys.associateWith { address ->
                    val at = requireNotNull(SheetCellAt.of(address))
                    val cell = sheet.getRow(at.row)?.getCell(at.column)
                    val blocked = cell?.let { refused[it] }
                    when {
                        // A refused cell holds its formula as plain text, so it is checked before
                        // its value is read; otherwise it would show as a string.
                        blocked != null -> Value("e", "#NAME?", "#NAME?", blocked)
                        cell == null -> Value("s", "", "")
                        formatted -> written(valueOf(cell, evaluator), tab.formats[address])
                        else -> valueOf(cell, evaluator)
                    }
                }
            }
        }

    /**
     * A number as its cell's Excel format shows it; the value is returned unchanged
     * when there is no format code or the code cannot be applied.
     */
    private fun written(value: Value, format: SheetCellFormat?): Value {
        if (value.type != "n" || format == null) return value
        val code = SheetFormats.excelCode(format) ?: return value
        val number = (value.value as Number).toDouble()
        // Any failure to apply the code leaves the number as plain shown text.
        val shown = runCatching { FORMATTER.get().formatRawCellContents(number, CUSTOM_FORMAT, code) }.getOrNull() ?: return value
        return value.copy(shown = shown)
    }

    /**
     * The workbook as xlsx bytes, with the result of every formula computed
     * and stored; a formula that fails to compute is left as it is.
     */
    fun xlsx(tabs: List<SheetTab>): ByteArray = built(tabs).run {
        book.use {
            val evaluator = book.creationHelper.createFormulaEvaluator()
            for (sheet in book) {
                for (row in sheet) {
                    for (cell in row) {
                        // A formula that fails to compute keeps no cached result, while the rest
                        // of the workbook is still written.
                        if (cell.cellType == CellType.FORMULA) runCatching { evaluator.evaluateFormulaCell(cell) }
                    }
                }
            }
            ByteArrayOutputStream().also(book::write).toByteArray()
        }
    }

    /**
     * One tab (the first when [tab] is out of range) as CSV of its computed
     * values, never the formulas; text a spreadsheet would read as a formula
     * is prefixed with an apostrophe.
     */
    fun csv(tabs: List<SheetTab>, tab: Int): String {
        val chosen = if (tab in tabs.indices) tab else 0
        // All tabs are built so a formula reading another tab computes; keys become cell
        // positions so the grid can be walked by row and column.
        val chosenValues = values(tabs, formatted = false)[chosen].second.mapKeys { (address) -> requireNotNull(SheetCellAt.of(address)) }
        // With no cells, both counts are 0 and the CSV is an empty string.
        val rows = (chosenValues.keys.maxOfOrNull { it.row } ?: -1) + 1
        val columns = (chosenValues.keys.maxOfOrNull { it.column } ?: -1) + 1

        return StringWriter().also { writer ->
            CSVPrinter(writer, CSVFormat.RFC4180).use { printer ->
                repeat(rows) { row ->
                    printer.printRecord((0 until columns).map { column ->
                        val value = chosenValues[SheetCellAt(column, row)]
                        when {
                            value == null -> ""
                            // Only text is prefixed; a number such as -5 is written as it is.
                            value.type == "s" && value.shown.isNotEmpty() && value.shown[0] in CSV_FORMULA_START -> "'${value.shown}"
                            else -> value.shown
                        }
                    })
                }
            }
        }.toString()
    }

    /**
     * Tabs from an imported file: the first page read, and for every further
     * sheet (at most 50 in all) the page [each] reads for it. Typed text that
     * starts like a formula or a quote is quoted, formulas are kept, and looks
     * that carry any format become the tab's formats.
     */
    fun imported(reading: SheetReader.Reading, each: (String) -> SheetReader.Reading): List<SheetTab> = when (reading) {
        is SheetReader.Reading.Read -> {
            val first = reading.page
            val names = first.sheets ?: listOf("Sheet1")
            val taken = mutableSetOf<String>()
            // At most 50 sheets are turned into tabs. Later sheet names are dropped without a
            // read.
            names.take(50).mapIndexed { index, name ->
                val page = if (index == 0 || first.sheets == null) first else when (val read = each(name)) {
                    is SheetReader.Reading.Read -> read.page
                    is SheetReader.Reading.Refused -> throw SheetImportRefusedException(read.reason)
                }
                val cells = linkedMapOf<String, String>()
                page.rows.forEachIndexed { row, values ->
                    values.forEachIndexed { column, value ->
                        if (value.isNotEmpty()) {
                            // page.from is 1-based while rows here count from 0. For example, with
                            // from = 3 the first read row lands on row index 2.
                            val address = SheetCellAt(column, page.from - 1 + row).name
                            // Text starting with '=' or an apostrophe gets one apostrophe in
                            // front. put() strips that apostrophe and keeps the rest as text, so
                            // the text is never parsed as a formula.
                            cells[address] = if (value[0] != '=' && value[0] != '\'') value else "'$value"
                        }
                    }
                }
                // This runs after the typed values, so a formula replaces whatever value was read
                // for the same address.
                for ((address, formula) in page.formulas) cells[address] = if (formula.startsWith("=")) formula else "=$formula"
                val formats = linkedMapOf<String, SheetCellFormat>()
                for ((address, look) in page.looks) {
                    formatOf(look).takeIf { !it.isEmpty() }?.let { formats[address] = it }
                }
                // Names are stored lowercased, so uniqueness is case-insensitive: "Data" and
                // "data" cannot both be taken.
                SheetTab(uniqueTab(name, taken, index), cells, formats = formats).also { taken += it.name.lowercase() }
            }
        }
        is SheetReader.Reading.Refused -> throw SheetImportRefusedException(reading.reason)
    }

    private fun formatOf(look: SheetReader.Look): SheetCellFormat =
        SheetFormats.fromExcel(look.code, look.date).copy(
            bold = look.bold,
            italic = look.italic,
            underline = look.underline,
            strike = look.strike,
            color = look.color,
            fill = look.fill,
            align = look.align,
            wrap = look.wrap,
            border = look.border,
            borderColor = look.borderColor,
        )

    /**
     * A tab name Excel accepts: forbidden characters and surrounding quotes
     * removed, at most 31 characters, and numbered when already taken.
     */
    private fun uniqueTab(said: String, taken: Set<String>, index: Int): String {
        // A name that is empty after cleaning falls back to Sheet followed by its 1-based
        // position.
        val cleaned = said.filterNot { it in "[]:*?/\\" }.trim().trim('\'').take(31).ifEmpty { "Sheet${index + 1}" }
        if (cleaned.lowercase() !in taken) return cleaned
        var n = 2
        while (true) {
            val suffix = " ($n)"
            // The base is cut so name and suffix fit in 31 characters. For example, a 31-character
            // name becomes its first 27 characters plus " (2)".
            val numbered = cleaned.take(31 - suffix.length) + suffix
            if (numbered.lowercase() !in taken) return numbered
            n++
        }
    }

    private data class Built(val book: XSSFWorkbook, val refused: Map<Cell, String>) : AutoCloseable {
        override fun close() = book.close()
    }

    /**
     * A workbook holding the tabs' column widths, cells and formats, together
     * with the cells whose formula could not be parsed and why.
     */
    private fun built(tabs: List<SheetTab>): Built {
        val book = XSSFWorkbook()
        val refused = mutableMapOf<Cell, String>()
        val styles = Styles(book)

        // Every sheet is created before any cell is filled, so a formula on one tab can name a tab
        // that comes after it.
        for (tab in tabs) book.createSheet(tab.name)
        // Sheet indexes follow the order of the tabs, which lets values() pair the tab at an index
        // with the sheet at the same index.
        for ((sheetIndex, tab) in tabs.withIndex()) {
            val sheet = book.getSheetAt(sheetIndex)
            // Column widths arrive in pixels and POI counts in 1/256 of a character. For example,
            // 100 px becomes 3657 units. The result is capped at 0xFF00, the largest width POI
            // accepts, so a very wide column is clamped instead of failing.
            for ((letters, width) in tab.widths) SheetCellAt.columnOf(letters)?.let { sheet.setColumnWidth(it, minOf((width * WIDTH_UNITS_PER_PIXEL).toInt(), 0xFF00)) }
            for ((address, typed) in tab.cells) {
                val at = requireNotNull(SheetCellAt.of(address))
                val row = sheet.getRow(at.row) ?: sheet.createRow(at.row)
                put(row.createCell(at.column), typed, refused)
            }
            for ((address, format) in tab.formats) {
                val at = requireNotNull(SheetCellAt.of(address))
                val row = sheet.getRow(at.row) ?: sheet.createRow(at.row)
                (row.getCell(at.column) ?: row.createCell(at.column)).cellStyle = styles.of(format)
            }
        }

        return Built(book, refused)
    }

    /**
     * Cell styles made once per distinct format and shared by every cell
     * that has that format.
     */
    private class Styles(private val book: XSSFWorkbook) {
        private val made = mutableMapOf<SheetCellFormat, XSSFCellStyle>()

        /**
         * One style per distinct format keeps the workbook's style count bounded by the formats
         * used rather than the cells.
         */
        fun of(format: SheetCellFormat): XSSFCellStyle = made.getOrPut(format) {
            book.createCellStyle().apply {
                // A font is created only when some font property is set; other cells keep the
                // workbook's default font.
                if (format.bold || format.italic || format.underline || format.strike || format.color != null) {
                    setFont(book.createFont().apply {
                        setBold(format.bold)
                        setItalic(format.italic)
                        if (format.underline) setUnderline(Font.U_SINGLE)
                        setStrikeout(format.strike)
                        format.color?.let { setColor(XSSFColor(rgb(it))) }
                    })
                }
                format.fill?.let {
                    setFillForegroundColor(XSSFColor(rgb(it)))
                    setFillPattern(FillPatternType.SOLID_FOREGROUND)
                }
                when (format.align) {
                    "center" -> setAlignment(HorizontalAlignment.CENTER)
                    "left" -> setAlignment(HorizontalAlignment.LEFT)
                    "right" -> setAlignment(HorizontalAlignment.RIGHT)
                }
                setWrapText(format.wrap)
                // The border colour applies only to the sides that are drawn.
                val ink = format.borderColor?.let { XSSFColor(rgb(it)) }
                if ("top" in format.border) { setBorderTop(BorderStyle.THIN); ink?.let { setTopBorderColor(it) } }
                if ("right" in format.border) { setBorderRight(BorderStyle.THIN); ink?.let { setRightBorderColor(it) } }
                if ("bottom" in format.border) { setBorderBottom(BorderStyle.THIN); ink?.let { setBottomBorderColor(it) } }
                if ("left" in format.border) { setBorderLeft(BorderStyle.THIN); ink?.let { setLeftBorderColor(it) } }
                SheetFormats.excelCode(format)?.let { setDataFormat(book.createDataFormat().getFormat(it)) }
            }
        }

        /** A "#rrggbb" colour as its three bytes. */
        private fun rgb(hex: String): ByteArray = ByteArray(3) { hex.substring(1 + it * 2, 3 + it * 2).toInt(16).toByte() }
    }

    private fun put(cell: Cell, typed: String, refused: MutableMap<Cell, String>) {
        when {
            // A length above 1 means a lone "=" is stored as text rather than as an empty formula.
            typed.length > 1 && typed[0] == '=' -> try {
                cell.cellFormula = typed.substring(1)
            } catch (unreadable: FormulaParseException) {
                // A formula that cannot be parsed is kept as text and the
                // reason is recorded for the cell.
                cell.setCellValue(typed)
                refused[cell] = unreadable.message ?: "the formula cannot be read"
            }
            typed[0] == '\'' -> cell.setCellValue(typed.substring(1))
            typed.equals("TRUE", ignoreCase = true) -> cell.setCellValue(true)
            typed.equals("FALSE", ignoreCase = true) -> cell.setCellValue(false)
            // Surrounding spaces are ignored for numbers, so " 1e3 " is stored as 1000.0. Text
            // that does not match NUMBER stays a string.
            typed.trim().matches(NUMBER) -> cell.setCellValue(typed.trim().toDouble())
            else -> cell.setCellValue(typed)
        }
    }

    private fun valueOf(cell: Cell, evaluator: FormulaEvaluator): Value = when (cell.cellType) {
        CellType.NUMERIC -> number(cell.numericCellValue)
        CellType.BOOLEAN -> bool(cell.booleanCellValue)
        CellType.FORMULA -> try {
            val worked = evaluator.evaluate(cell)
            when (worked?.cellType) {
                // An empty result shows as 0, as a spreadsheet shows a formula pointing at a blank
                // cell.
                null, CellType.BLANK -> number(0.0)
                CellType.NUMERIC -> number(worked.numberValue)
                CellType.BOOLEAN -> bool(worked.booleanValue)
                CellType.STRING -> Value("s", worked.stringValue, worked.stringValue)
                CellType.ERROR -> error(FormulaError.forInt(worked.errorValue).string)
                else -> Value("s", "", "")
            }
        } catch (missing: NotImplementedException) {
            // A function POI does not implement shows as #NAME? with the
            // message of the innermost cause.
            Value("e", "#NAME?", "#NAME?", generateSequence<Throwable>(missing) { it.cause }.last().message ?: "a function here is not one this server has")
        } catch (failed: RuntimeException) {
            // Any other failure to evaluate shows as #VALUE! with its message.
            Value("e", "#VALUE!", "#VALUE!", failed.message)
        }
        else -> cell.stringCellValue.let { Value("s", it, it) }
    }

    // Shown rounded to SIGNIFICANT digits, without trailing zeros or a
    // negative zero.
    private fun number(value: Double): Value {
        // NaN and infinities have no decimal form and are reported as #NUM!.
        if (value.isNaN() || value.isInfinite()) return error("#NUM!")
        // BigDecimal(value) takes the exact binary value, which is then rounded to 15 digits. For
        // example, 0.1 + 0.2 (0.30000000000000004) shows as "0.3", and -0.0 shows as "0".
        val shown = BigDecimal(value).round(MathContext(SIGNIFICANT)).stripTrailingZeros().toPlainString().let { if (it == "-0") "0" else it }
        // Whole numbers below 1e15 travel as Long rather than Double.
        val whole = value == round(value) && abs(value) < 1e15
        return Value("n", if (whole) value.toLong() else value, shown)
    }

    private fun bool(value: Boolean) = Value("b", value, if (value) "TRUE" else "FALSE")

    private fun error(code: String) = Value("e", code, code)

    private companion object {
        val NUMBER = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

        const val SIGNIFICANT = 15
        const val WIDTH_UNITS_PER_PIXEL = 36.57142857142857

        // Leading characters that make a spreadsheet read a CSV field as a
        // formula or break the record.
        const val CSV_FORMULA_START = "=+-@\t\r"

        // The format index given to DataFormatter for a custom format code.
        const val CUSTOM_FORMAT = 164

        /** One formatter per thread. */
        val FORMATTER: ThreadLocal<DataFormatter> = ThreadLocal.withInitial { DataFormatter(Locale.US) }
    }
}

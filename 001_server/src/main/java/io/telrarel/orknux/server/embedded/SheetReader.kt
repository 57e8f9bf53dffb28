package io.telrarel.orknux.server.embedded

import com.github.miachm.sods.OdsOptionParameters
import com.github.miachm.sods.OfficeCurrency
import com.github.miachm.sods.OfficePercentage
import com.github.miachm.sods.SpreadSheet
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.poi.hssf.usermodel.HSSFFont
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.hssf.util.HSSFColor
import org.apache.poi.openxml4j.exceptions.InvalidFormatException
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException
import org.apache.poi.openxml4j.exceptions.ODFNotOfficeXmlFileException
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.openxml4j.opc.PackageAccess
import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.poifs.filesystem.FileMagic
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Color
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.ExtendedColor
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.FormulaError
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.CellReference
import org.apache.poi.util.XMLHelper
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable
import org.apache.poi.xssf.eventusermodel.XSSFReader
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler
import org.apache.poi.xssf.model.StylesTable
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFComment
import org.springframework.stereotype.Component
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import org.xml.sax.Locator
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.math.BigDecimal
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Reads a spreadsheet or a delimited file into rows of cell text, keeping only the rows of the
 * asked range. Formulas are not evaluated: a cell's text is the value its file last stored, and
 * its formula, where it has one, is carried alongside by the cell's address.
 */
@Component
class SheetReader {

    /**
     * The ceilings one read answers to. [unpackedBytes] caps what one part of a zip package may
     * unpack to; for xlsx it is set as POI's entry size limit.
     */
    data class Limits(
        val rows: Int,
        /**
         * The most characters of kept rows one read may hold, counted as cell text and formula
         * text with some framing each. A row that would go past it ends the kept rows; the first
         * row in range is always kept.
         */
        val characters: Int,
        val unpackedBytes: Long,
        /**
         * The most cell looks ([Look]) the read may carry. Looks past it are dropped; the rows
         * themselves are still kept.
         */
        val looks: LookBudget? = null,
    )

    /** How many more cell looks may be carried; each kept look takes one. */
    class LookBudget(most: Int) {
        private var left = most

        /**
         * take returns false once nothing is left, and never drives the count below zero.
         */
        fun take(): Boolean = (left > 0).also { if (it) left-- }
    }

    /**
     * A sheet cell's look as its file set it: font, ink and fill as `#rrggbb`, the alignment as
     * a word, wrapping, the number format code and the sides a border is drawn on. Ink and fill
     * are kept only where they differ from black on white.
     */
    data class Look(
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val strike: Boolean = false,
        val color: String? = null,
        val fill: String? = null,
        val align: String? = null,
        val wrap: Boolean = false,
        val code: String? = null,
        /** the cell holds a date or a time of day, not a bare number (a mirror aligns on this) */
        val date: Boolean = false,
        /** the sides a line is drawn on: any of top, right, bottom, left */
        val border: List<String> = emptyList(),
        val borderColor: String? = null,
    ) {
        /**
         * A look equal to the all-default Look carries nothing and is not kept.
         */
        fun isPlain(): Boolean = this == Look()
    }

    /**
     * Keeps the rows of one read that fall in the asked range, within the row and character
     * ceilings, together with their formulas and looks; every row offered is counted.
     */
    private class Window(from: Int, to: Int?, private val limits: Limits) {
        private val first = from.coerceAtLeast(1)
        /**
         * This is worked in Long because an open-ended range puts Int.MAX_VALUE here, and adding
         * the row ceiling to that would overflow an Int. For example, from 5 with 100 rows and no
         * end gives 104.
         */
        private val last = minOf((to ?: Int.MAX_VALUE).toLong(), first.toLong() + limits.rows - 1L)
        private val kept = mutableListOf<List<String>>()
        private val formulas = linkedMapOf<String, String>()
        private val looks = linkedMapOf<String, Look>()
        private var characters = 0
        private var full = false
        private var header: List<String>? = null
        var seen = 0
            private set

        /** one row — its cells in column order, and the formulas and looks it held, by column */
        fun offer(
            cells: List<String>,
            rowFormulas: Map<Int, String> = emptyMap(),
            rowLooks: Map<Int, Look> = emptyMap(),
        ) {
            seen++
            if (header == null) header = cells
            if (full || seen < first || seen > last) return
            val anchored = rowFormulas.toSortedMap().mapKeys { (col, _) ->
                "${CellReference.convertNumToColString(col)}$seen"
            }
            // An estimate of the payload: each cell with its framing, each formula with its
            // address. The first row in range is always kept, however small the ceiling.
            val size = cells.sumOf { it.length + 3 } + 2 +
                anchored.entries.sumOf { (cell, formula) -> cell.length + formula.length + 6 }
            // The ceiling is checked only once a row is already kept, so a single oversized first
            // row still makes it in. Once full, every later row is only counted.
            if (kept.isNotEmpty() && characters + size > limits.characters) {
                full = true
                return
            }
            kept += cells
            formulas += anchored
            for ((col, look) in rowLooks.toSortedMap()) {
                // With no budget (null), every look is kept. With a budget, each look kept uses up
                // one, and the rest are dropped once it runs out.
                if (limits.looks?.take() != false) {
                    looks["${CellReference.convertNumToColString(col)}$seen"] = look
                }
            }
            characters += size
        }

        /**
         * When nothing is kept, to is one below from. For example, from 3 with no rows gives to 2.
         */
        fun finish(sheets: List<String>?, sheet: String?, delimiter: Char?): Page = Page(
            sheets = sheets,
            sheet = sheet,
            delimiter = delimiter,
            // A range starting past the first row carries that row as its header.
            header = if (first > 1) header else null,
            rows = kept,
            formulas = formulas,
            from = first,
            to = first + kept.size - 1,
            total = seen,
            looks = looks,
        )
    }

    /**
     * One sheet's read. [rows] are the kept rows' cell texts: numbers in plain notation, dates
     * and times as ISO, booleans as TRUE/FALSE, errors as the error itself. [formulas] and
     * [looks] are keyed by cell address ("A3"). [from] and [to] are the one-based rows kept,
     * [total] the rows seen; [header] is the first row whenever the range starts past it.
     */
    data class Page(
        val sheets: List<String>?,
        val sheet: String?,
        val delimiter: Char?,
        val header: List<String>?,
        val rows: List<List<String>>,
        val formulas: Map<String, String>,
        val from: Int,
        val to: Int,
        val total: Int,
        val looks: Map<String, Look> = emptyMap(),
    )

    /** What came of a read: a page, or the reason it was refused */
    sealed interface Reading {
        data class Read(val page: Page) : Reading
        data class Refused(val reason: String) : Reading
    }

    /**
     * Reads delimited text; without a [delimiter] one is guessed from the opening lines. A
     * leading byte order mark is dropped, and a line holding nothing is an empty row.
     */
    fun csv(text: String, from: Int, to: Int?, limits: Limits, delimiter: Char? = null): Reading {
        // Only a single leading byte order mark is removed.
        val body = text.removePrefix("\uFEFF")
        val chosen = delimiter ?: guessDelimiter(body)
        val page = Window(from, to, limits)
        return try {
            CSVParser.parse(StringReader(body), formatFor(chosen)).use { parser ->
                parser.forEach { record ->
                    page.offer(record.toList().takeUnless { it.size == 1 && it[0].isEmpty() } ?: emptyList())
                }
            }
            Reading.Read(page.finish(null, null, chosen))
        } catch (failure: Exception) {
            // Commons CSV wraps read errors raised during iteration, so the IOException underneath
            // is the more telling message.
            val reason = ((failure.cause as? IOException) ?: failure).message ?: failure.javaClass.simpleName
            // seen is the number of records offered before the failure, so the message names the
            // last row read.
            Reading.Refused("That CSV could not be read past row ${page.seen}: $reason")
        }
    }

    private fun formatFor(delimiter: Char): CSVFormat =
        CSVFormat.RFC4180.builder().setDelimiter(delimiter).setIgnoreEmptyLines(false)
            .setTrailingData(true).setLenientEof(true).get()

    // The delimiter whose opening lines split most consistently: rows of the first row's width
    // (at least two columns) weigh most, the width itself breaks ties. One the first line does
    // not contain is not taken, and a comma is the fallback.
    private fun guessDelimiter(body: String): Char {
        // Only the first GUESS_LINES lines are parsed for each candidate; the full text is never
        // re-parsed here.
        val opening = body.lineSequence().take(GUESS_LINES).joinToString("\n")
        return DELIMITERS.maxByOrNull { candidate ->
            val counts = runCatching {
                CSVParser.parse(StringReader(opening), formatFor(candidate)).use { parser ->
                    parser.map { it.size() }.filter { it > 0 }
                }
            }.getOrNull() ?: emptyList()
            val first = counts.firstOrNull() ?: 0
            // Scoring example: if 18 of 20 sampled lines split into 3 fields, the score is 18 ×
            // 1000 + 3 = 18003. A first line that yields fewer than two fields scores 0.
            if (first < 2) 0 else counts.count { it == first } * 1000 + first
        }?.takeIf { candidate -> body.lineSequence().firstOrNull()?.contains(candidate) == true } ?: ','
    }

    /** true when the bytes carry a workbook's magic: a zip package or an OLE2 book */
    fun isWorkbook(bytes: ByteArray): Boolean =
        magicOf(bytes) in setOf(FileMagic.OOXML, FileMagic.OLE2)

    /**
     * Reads a workbook's bytes, told apart by their magic and, for a zip, by the OpenDocument
     * mimetype entry it may begin with: xlsx, ods or xls. [sheet] picks one by name, ignoring
     * case and surrounding blanks; null is the first. [styled] asks for each cell's [Look].
     */
    fun workbook(bytes: ByteArray, sheet: String?, from: Int, to: Int?, limits: Limits, styled: Boolean = false): Reading =
        try {
            when (magicOf(bytes)) {
                // The mimetype entry is checked before POI sees the bytes, because an OpenDocument
                // package also carries zip magic.
                FileMagic.OOXML -> when (val type = openDocumentTypeOf(bytes)) {
                    // an OpenDocument package declares its kind in its mimetype entry; only a
                    // spreadsheet is read, anything else is refused by name
                    null -> xlsx(bytes, sheet, from, to, limits, styled)
                    ODS -> ods(bytes, sheet, from, to, limits)
                    else -> Reading.Refused(
                        "That is an OpenDocument file of another kind ($type), not a spreadsheet. " +
                            "A workbook is an .ods, an .xlsx or an .xls.",
                    )
                }
                FileMagic.OLE2 -> xls(bytes, sheet, from, to, limits, styled)
                else ->
                    Reading.Refused("That is not a workbook: it is neither an .ods, an .xlsx nor an .xls.")
            }
        } catch (unannounced: ODFNotOfficeXmlFileException) {
            // POI recognised an OpenDocument package that did not declare itself: read it as ods
            try {
                ods(bytes, sheet, from, to, limits)
            } catch (failure: Exception) {
                Reading.Refused(
                    "That workbook could not be read: ${failure.message ?: failure.javaClass.simpleName}",
                )
            }
        } catch (notOffice: NotOfficeXmlFileException) {
            // a zip that holds no office package
            Reading.Refused("That is a zip but not a workbook: it holds neither an .ods nor an .xlsx.")
        } catch (unpackaged: InvalidFormatException) {
            // a zip whose package cannot be opened
            Reading.Refused("That is a zip but not a workbook: it holds neither an .ods nor an .xlsx (${unpackaged.message}).")
        } catch (failure: Exception) {
            // anything else a corrupt or oversized workbook throws is a refusal too
            Reading.Refused(
                "That workbook could not be read: ${failure.message ?: failure.javaClass.simpleName}",
            )
        }

    /**
     * Bytes too short or unreadable for a magic check give null, which is refused as not a
     * workbook.
     */
    private fun magicOf(bytes: ByteArray): FileMagic? = runCatching {
        FileMagic.valueOf(java.io.ByteArrayInputStream(bytes))
    }.getOrNull()

    // xlsx / xlsm, read through POI's event model one sheet stream at a time; only rows inside
    // the window are kept.
    private fun xlsx(bytes: ByteArray, sheet: String?, from: Int, to: Int?, limits: Limits, styled: Boolean): Reading = run {
        // POI's entry size limit is static, so this setting holds for every later xlsx read in the
        // process until another read sets it again.
        ZipSecureFile.setMaxEntrySize(limits.unpackedBytes)
        // The package is opened from a file in read-only mode. The temp file is removed in the
        // finally block, whatever happens.
        val file = Files.createTempFile("orknux-sheet-", ".xlsx")
        try {
            Files.write(file, bytes)
            OPCPackage.open(file.toFile(), PackageAccess.READ).use { pkg ->
                val reader = XSSFReader(pkg)
                val strings = ReadOnlySharedStringsTable(pkg, false)
                val styles = reader.stylesTable
                val sheets = mutableListOf<String>()
                var window: Window? = null
                var picked: String? = null
                // Only the SheetIterator exposes each sheet's name alongside its stream.
                val keyed = reader.sheetsData as XSSFReader.SheetIterator
                while (keyed.hasNext()) {
                    keyed.next().use { stream ->
                        val name = keyed.sheetName
                        sheets += name
                        // Only the first matching sheet is parsed. Every sheet is still walked so
                        // that its name lands in the list, which feeds both the page and the
                        // refusal message.
                        if (window == null && (sheet == null || name.equals(sheet.trim(), ignoreCase = true))) {
                            val kept = Window(from, to, limits)
                            // cell looks only when a caller asked for them and the file has a styles part
                            val looks = when {
                                !styled || styles == null -> null
                                else -> XssfLooks(styles)
                            }
                            val rows = Rows(kept, looks)
                            // The final false makes the handler emit each cell's stored result
                            // rather than its formula; formulas come in through FormulaTap
                            // instead.
                            val handler = XSSFSheetXMLHandler(styles, null, strings, rows, CellText(), false)
                            // This SAX reader shadows the XSSFReader named reader above.
                            val reader = XMLHelper.newXMLReader().apply { contentHandler = FormulaTap(handler, rows) }
                            reader.parse(InputSource(stream))
                            window = kept
                            picked = name
                        }
                    }
                }
                val read = window
                // A missing sheet name, or a book with no sheets, is a refusal rather than an
                // empty page.
                if (read == null) Reading.Refused(no(sheet, sheets)) else Reading.Read(read.finish(sheets, picked, null))
            }
        } finally {
            // The temp file is removed even when parsing throws; the exception still reaches the
            // caller's catch.
            Files.deleteIfExists(file)
        }
    }

    // xls — the legacy binary book, read whole through POI's usermodel; numbers and dates are
    // written by [CellText] as for xlsx. A cell with the default style is given no look.
    private fun xls(bytes: ByteArray, sheet: String?, from: Int, to: Int?, limits: Limits, styled: Boolean): Reading =
        WorkbookFactory.create(java.io.ByteArrayInputStream(bytes)).use { book ->
            // one look per distinct style index, resolved once
            val looks = mutableMapOf<Short, Look?>()
            // The list keeps the book's sheet order, and the refusal message lists sheets in that
            // same order.
            val sheets = (0 until book.numberOfSheets).map { book.getSheetName(it) }
            // the name is matched without regard to case; the name returned is the workbook's own
            val picked = (if (sheet != null) sheets.firstOrNull { it.equals(sheet.trim(), true) } else sheets.firstOrNull())
                ?: return@use Reading.Refused(no(sheet, sheets))
            val kept = Window(from, to, limits)
            val cellText = CellText()
            val rows = book.getSheet(picked)
            // A row that is missing is offered as an empty row, so that row numbers in the window
            // match the sheet's.
            for (n in 0..rows.lastRowNum) {
                val row = rows.getRow(n)
                if (row == null) {
                    kept.offer(emptyList())
                    continue
                }
                val formulas = mutableMapOf<Int, String>()
                val cellLooks = mutableMapOf<Int, Look>()
                // lastCellNum is -1 for a row with no cells, hence the floor of zero.
                val cells = (0 until maxOf(row.lastCellNum.toInt(), 0)).map { col ->
                    val cell = row.getCell(col) ?: return@map ""
                    // Style index 0 is the book's default style, so it gets no look, and no
                    // palette lookup is done for it.
                    if (styled && cell.cellStyle.index.toInt() != 0) {
                        xlsLookOf(looks, book, cell.cellStyle)?.let { cellLooks[col] = it }
                    }
                    if (cell.cellType == CellType.FORMULA) formulas[col] = "=" + cell.cellFormula
                    // A formula cell is written by its stored result type; the formula is never
                    // evaluated.
                    when (if (cell.cellType == CellType.FORMULA) cell.cachedFormulaResultType else cell.cellType) {
                        CellType.NUMERIC -> cellText.formatRawCellContents(
                            cell.numericCellValue,
                            cell.cellStyle.dataFormat.toInt(),
                            cell.cellStyle.dataFormatString,
                        )
                        CellType.STRING -> cell.richStringCellValue.string
                        CellType.BOOLEAN -> if (cell.booleanCellValue) "TRUE" else "FALSE"
                        CellType.ERROR -> FormulaError.forInt(cell.errorCellValue).string
                        else -> ""
                    }
                }
                // Trailing blank cells are dropped so that a row's width ends at its last cell
                // with text.
                kept.offer(cells.dropLastWhile { it.isEmpty() }, formulas, cellLooks)
            }
            Reading.Read(kept.finish(sheets, picked, null))
        }

    /** an xls cell style's look: the font's ink from the book's palette, a solid fill's color */
    private fun xlsLookOf(looked: MutableMap<Short, Look?>, book: Workbook, style: CellStyle): Look? =
        looked.getOrPut(style.index) {
            // Font colors are resolved through the book's palette only for an HSSF book; otherwise
            // the ink is null.
            val font = book.getFontAt(style.fontIndex.toInt())
            looks(
                style,
                font,
                hex((book as? HSSFWorkbook)?.let { workbook -> (font as? HSSFFont)?.getHSSFColor(workbook) }),
                if (style.fillPattern == FillPatternType.SOLID_FOREGROUND)
                    hex(style.fillForegroundColorColor)
                else null,
            )
        }

    /**
     * The cell text of a number. A date or time crosses as ISO rather than as a serial day
     * count: a value below one day is a time of day, a midnight is a bare date. Every other
     * number is written in plain notation without trailing zeros.
     */
    private class CellText : DataFormatter() {
        /**
         * The date branch needs both a date format and a valid serial, so a number formatted as a
         * date but outside the valid range stays a plain number.
         */
        override fun formatRawCellContents(value: Double, formatIndex: Int, formatString: String?, use1904Windowing: Boolean): String =
            if (DateUtil.isADateFormat(formatIndex, formatString) && DateUtil.isValidExcelDate(value)) {
                val at = DateUtil.getLocalDateTime(value, use1904Windowing, true).truncatedTo(ChronoUnit.SECONDS)
                when {
                    // A serial below one has no day part. For example, 0.5 becomes 12:00.
                    value < 1 -> at.toLocalTime().toString()   // a pure time of day
                    // A whole serial with no time of day gives only the date, such as 2023-03-15
                    // rather than 2023-03-15T00:00.
                    at == at.toLocalDate().atStartOfDay() -> at.toLocalDate().toString()
                    else -> at.toString()
                }
            } else {
                plain(value)
            }
    }

    // Sits before POI's sheet handler to pick up what that handler does not pass on: each
    // cell's formula text and its style index, handed to [Rows] by the cell's reference.
    private class FormulaTap(private val inner: ContentHandler, private val rows: Rows) : ContentHandler {
        private var cell: String? = null
        private var formula: StringBuilder? = null
        // A filled range stores its formula once, in its first cell; the others name it by its si.
        private var shared: String? = null
        private val sharedFormulas = mutableMapOf<String, Pair<String, CellReference>>()

        override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
            when (nameOf(localName, qName)) {
                "c" -> {
                    // The reference is remembered so that a formula met later inside this cell can
                    // be filed under it.
                    cell = atts?.getValue("r")
                    val style = atts?.getValue("s")?.toIntOrNull()
                    val at = cell
                    // Style 0 is the default, so it is skipped, as in the xls path.
                    if (style != null && style != 0 && at != null) rows.style(at, style)
                }
                "f" -> {
                    formula = StringBuilder()
                    shared = atts?.getValue("si")?.takeIf { atts?.getValue("t") == "shared" }
                }
            }
            // Forwarding comes after recording. The inner handler reports the cell when the cell
            // element closes, and by then its formula and style are already with Rows.
            inner.startElement(uri, localName, qName, atts)
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            // Text is collected only while inside an f element; all of it is still passed on.
            if (ch != null) formula?.append(ch, start, length)
            inner.characters(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            if (nameOf(localName, qName) == "f") {
                var text = formula?.toString()?.trim().orEmpty()
                val at = cell
                val si = shared
                if (si != null && at != null) {
                    if (text.isNotEmpty()) sharedFormulas[si] = text to CellReference(at)
                    else sharedFormulas[si]?.let { (first, from) -> CellReference(at).let { here -> text = shifted(first, here.row - from.row, here.col - from.col) } }
                }
                if (text.isNotEmpty() && at != null) rows.formula(at, "=$text")
                formula = null
            }
            inner.endElement(uri, localName, qName)
        }

        // A shared formula as it stands [rows] down and [cols] across from its first cell: its
        // relative references move with it, $-fixed parts and quoted text stay.
        private fun shifted(text: String, rows: Int, cols: Int): String = CELL_REFERENCE.replace(text) { found ->
            val (colFixed, col, rowFixed, row) = found.destructured
            if (col.isEmpty()) found.value else colFixed +
                (if (colFixed.isEmpty()) CellReference.convertNumToColString(CellReference.convertColStringToIndex(col) + cols) else col) +
                rowFixed + (if (rowFixed.isEmpty()) (row.toInt() + rows).toString() else row)
        }

        // a namespace-aware parse fills localName; otherwise the prefix is cut from qName
        private fun nameOf(localName: String?, qName: String?): String =
            if (!localName.isNullOrEmpty()) localName else (qName ?: "").substringAfter(':')

        // everything the real handler needs, forwarded
        override fun setDocumentLocator(locator: Locator?) = inner.setDocumentLocator(locator)
        override fun startDocument() = inner.startDocument()
        override fun endDocument() = inner.endDocument()
        override fun startPrefixMapping(prefix: String?, uri: String?) = inner.startPrefixMapping(prefix, uri)
        override fun endPrefixMapping(prefix: String?) = inner.endPrefixMapping(prefix)
        override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) = inner.ignorableWhitespace(ch, start, length)
        override fun processingInstruction(target: String?, data: String?) = inner.processingInstruction(target, data)
        override fun skippedEntity(name: String?) = inner.skippedEntity(name)
    }

    private fun no(asked: String?, sheets: List<String>): String =
        if (asked != null && sheets.isNotEmpty()) {
            "That workbook has no sheet called \"$asked\". Its sheets are: ${sheets.joinToString(", ")}."
        } else {
            "That workbook has no sheets."
        }

    // xlsx looks by style index, read from the book's styles table once each.
    private class XssfLooks(private val styles: StylesTable) {
        private val read = mutableMapOf<Int, Look?>()

        fun of(index: Int): Look? = read.getOrPut(index) {
            runCatching {
                // a style that cannot be read gives no look
                styles.getStyleAt(index)?.let { style ->
                    val font = style.font
                    looks(
                        style,
                        font,
                        hex(font.xssfColor),
                        if (style.fillPattern == FillPatternType.SOLID_FOREGROUND) hex(style.fillForegroundColorColor) else null,
                    )
                }
            }.getOrNull()
        }
    }

    // One xlsx sheet's rows, to the window: trailing empty cells are dropped. [formula] and
    // [style] arrive from [FormulaTap] before the cell's own callback, keyed by its reference.
    private class Rows(private val kept: Window, private val looks: XssfLooks?) : XSSFSheetXMLHandler.SheetContentsHandler {
        private var cells = mutableListOf<String>()
        private var formulas = linkedMapOf<Int, String>()
        private var styles = linkedMapOf<Int, Look>()
        /**
         * Rows are zero-based as the sheet handler numbers them.
         */
        private var last = 0 // the next row number expected; rows skipped before it are empty

        fun formula(reference: String, text: String) {
            formulas[CellReference(reference).col.toInt()] = text
        }

        fun style(reference: String, index: Int) {
            val look = looks?.of(index) ?: return
            styles[CellReference(reference).col.toInt()] = look
        }

        override fun startRow(rowNum: Int) {
            // rows the sheet leaves out are offered as empty rows, so row numbers stay in step
            while (last < rowNum) {
                kept.offer(emptyList())
                last++
            }
            cells = mutableListOf()
            formulas = linkedMapOf()
            styles = linkedMapOf()
        }

        override fun endRow(rowNum: Int) {
            kept.offer(cells.dropLastWhile { it.isEmpty() }, formulas, styles)
            last = rowNum + 1
        }

        override fun cell(cellReference: String?, formattedValue: String?, comment: XSSFComment?) {
            // an absent reference is the handler saying "the next column on from what came before"
            val col = cellReference?.let { CellReference(it).col.toInt() } ?: cells.size
            while (cells.size < col) cells.add("") // cells the sheet left out are blanks
            cells.add(formattedValue ?: "")
        }
    }

    // The mimetype an OpenDocument package declares in its first entry, or null where it has none.
    private fun openDocumentTypeOf(bytes: ByteArray): String? = runCatching {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            zip.nextEntry?.takeIf { it.name == "mimetype" } ?: return null
            // At most MIMETYPE_MOST bytes are read, so an oversized entry cannot be pulled in
            // whole.
            zip.readNBytes(MIMETYPE_MOST).decodeToString().trim().ifEmpty { null }
        }
    }.getOrNull()

    // ODS — a zip of XML, read through SODS. Before SODS parses anything, every XML part is
    // unpacked into a scratch buffer, and a part that unpacks past the limit refuses the
    // package. Styles, images, graphs and macros are not loaded.
    private fun ods(bytes: ByteArray, sheet: String?, from: Int, to: Int?, limits: Limits): Reading {
        val file = Files.createTempFile("orknux-sheet-", ".ods")
        try {
            Files.write(file, bytes)
            ZipFile(file.toFile()).use { zip ->
                val sink = ByteArray(64 * 1024)
                for (entry in zip.entries()) {
                    // Only XML parts are unpacked here; those are what SODS parses.
                    if (!entry.name.endsWith(".xml")) continue
                    val bomb = zip.getInputStream(entry).use { stream ->
                        var inflated = 0L
                        var over = false
                        while (true) {
                            val read = stream.read(sink)
                            if (read < 0) break
                            inflated += read
                            // Reading stops as soon as the count passes the limit, so an oversized
                            // part is never unpacked in full.
                            if (inflated > limits.unpackedBytes) {
                                over = true
                                break
                            }
                        }
                        over
                    }
                    if (bomb) {
                        return Reading.Refused(
                            "That workbook could not be read: its part ${entry.name} unpacks to more " +
                                "than ${limits.unpackedBytes / (1024 * 1024)} MB, the most one part may.",
                        )
                    }
                }
            }
            val options = OdsOptionParameters().apply {
                setLoadStyles(false)
                setLoadImages(false)
                setLoadGraphs(false)
            }
            val book = SpreadSheet(file.toFile(), options)
            val sheets = book.sheets.map { it.name }
            val chosen = (if (sheet != null) book.sheets.firstOrNull { it.name.equals(sheet.trim(), ignoreCase = true) } else book.sheets.firstOrNull())
                ?: return Reading.Refused(no(sheet, sheets))
            val kept = Window(from, to, limits)
            // a sheet without rows or columns has no data range to ask for
            val empty = chosen.maxRows == 0 || chosen.maxColumns == 0
            val values = if (empty) emptyArray<Array<Any?>>() else chosen.dataRange.values
            val texts = if (empty) emptyArray<Array<String?>>() else chosen.dataRange.formulas
            // Trailing blank cells, and then trailing blank rows, are dropped. So total for ods
            // counts only up to the last row with text, unlike xls and xlsx.
            val rows = values.map { row -> row.map(::odsText).dropLastWhile { it.isEmpty() } }.dropLastWhile { it.isEmpty() }
            rows.forEachIndexed { i, cells ->
                // the formulas of the same row, by column
                val formulas = (texts.getOrNull(i) ?: emptyArray<String?>()).withIndex()
                    .mapNotNull { (c, text) -> odsFormula(text)?.let { c to it } }.toMap()
                kept.offer(cells, formulas)
            }
            return Reading.Read(kept.finish(sheets, chosen.name, null))
        } finally {
            // The scratch file is deleted on every path, including the early refusals returned
            // from inside the zip loop.
            Files.deleteIfExists(file)
        }
    }

    // A SODS cell value as cell text, by the type SODS read it as: ISO dates and times, a
    // duration under a day as a time of day, numbers in plain notation.
    private fun odsText(value: Any?): String = when (value) {
        null -> ""
        is String -> value
        is Boolean -> if (value) "TRUE" else "FALSE"
        is Number -> plain(value.toDouble())
        is LocalDate -> value.toString()
        is LocalDateTime -> {
            val at = value.truncatedTo(ChronoUnit.SECONDS)
            if (at == at.toLocalDate().atStartOfDay()) at.toLocalDate().toString() else at.toString()
        }
        is Duration -> if (!value.isNegative() && value < Duration.ofDays(1)) {
            LocalTime.MIDNIGHT.plus(value).truncatedTo(ChronoUnit.SECONDS).toString()
        } else {
            value.toString()
        }
        is OfficeCurrency -> value.value?.let(::plain).orEmpty()
        is OfficePercentage -> value.value?.let(::plain).orEmpty()
        else -> value.toString()
    }

    /**
     * An ODF formula in plain notation: the namespace prefix before the "=" goes, a leading "="
     * is ensured, and bracketed references lose their brackets, a leading "$" on the sheet and
     * the dot of a reference without a sheet.
     */
    private fun odsFormula(said: String?): String? {
        val text = said?.trim().orEmpty()
        if (text.isEmpty()) return null
        // For example, "of:=SUM([.A1:.A3])" becomes "=SUM([.A1:.A3])" here, and then "=SUM(A1:A3)"
        // once the references are rewritten below.
        val notation = NAMESPACE.replaceFirst(text, "")
        val formula = if (notation.startsWith("=")) notation else "=$notation"
        return REFERENCE.replace(formula) { match ->
            match.groupValues[1].split(':').joinToString(":") { part ->
                // ".C7" becomes "C7", "$Sheet1.C7" becomes "Sheet1.C7"
                val sheet = part.substringBefore('.', "").removePrefix("$")
                val cell = part.substringAfter('.')
                if (sheet.isEmpty()) cell else "$sheet.$cell"
            }
        }
    }

    private companion object {
        /** the mimetype an OpenDocument spreadsheet declares */
        const val ODS = "application/vnd.oasis.opendocument.spreadsheet"

        /** the most bytes read of a package's mimetype entry */
        const val MIMETYPE_MOST = 200

        val DELIMITERS = listOf(',', ';', '\t', '|')
        /**
         * This matches one bracketed ODF reference; group 1 holds its contents, which may be a
         * range with a colon.
         */
        val REFERENCE = Regex("""\[([^\]]+)]""")

        /** a quoted piece of a formula, kept whole, or one A1 reference: its fixing $ and column, its fixing $ and row */
        val CELL_REFERENCE = Regex(""""[^"]*"|'[^']*'|(?<![A-Za-z0-9_.])(\$?)([A-Z]{1,3})(\$?)([0-9]+)(?![A-Za-z0-9_(.])""")

        /** the namespace prefix ODF puts before a formula's "=", such as "of:" */
        val NAMESPACE = Regex("""^[a-z]+:(?==)""")

        /** lines sampled to guess a delimiter */
        const val GUESS_LINES = 20

        /** a cell's look, or null where it does not differ from a plain cell */
        fun looks(
            style: CellStyle,
            font: Font,
            ink: String?,
            fill: String?,
        ): Look? {
            val look = Look(
                bold = font.bold,
                italic = font.italic,
                underline = font.underline.toInt() != 0,
                strike = font.strikeout,
                // only ink and fill that differ from black on white
                color = ink?.takeIf { it != "#000000" },
                fill = fill?.takeIf { it != "#ffffff" },
                align = when (style.alignment) {
                    HorizontalAlignment.LEFT -> "left"
                    HorizontalAlignment.RIGHT -> "right"
                    HorizontalAlignment.CENTER, HorizontalAlignment.CENTER_SELECTION -> "center"
                    else -> null
                },
                wrap = style.wrapText,
                code = style.dataFormatString?.takeIf { it.isNotBlank() && !it.equals("General", true) },
                // the sides a line is drawn on
                border = listOfNotNull(
                    "top".takeIf { style.borderTop != BorderStyle.NONE },
                    "right".takeIf { style.borderRight != BorderStyle.NONE },
                    "bottom".takeIf { style.borderBottom != BorderStyle.NONE },
                    "left".takeIf { style.borderLeft != BorderStyle.NONE },
                ),
                // the border color: the first side's color that is set, unless it is black
                borderColor = (style as? XSSFCellStyle)?.let {
                    listOf(it.topBorderXSSFColor, it.rightBorderXSSFColor, it.bottomBorderXSSFColor, it.leftBorderXSSFColor)
                        .firstNotNullOfOrNull(::hex)
                        ?.takeIf { color -> color != "#000000" }
                },
            )
            // a format code that formats dates marks the cell as a date or time
            val dated = look.code != null && DateUtil.isADateFormat(style.dataFormat.toInt(), look.code)
            // The date flag is set before the plain check, but it can only be true when a format
            // code is present, so a date look is never plain.
            return look.copy(date = dated).takeIf { !it.isPlain() }
        }

        /** "#rrggbb" for a color the file set, whichever kind POI read it as; null for automatic */
        fun hex(color: Color?): String? {
            val rgb = when (color) {
                is ExtendedColor -> if (color.isAuto) null else color.rgbWithTint ?: color.rgb
                is HSSFColor -> if (color.index == HSSFColor.HSSFColorPredefined.AUTOMATIC.index) null
                else color.triplet.map { it.toByte() }.toByteArray()
                else -> null
            } ?: return null
            if (rgb.size < 3) return null
            // Only the last three bytes are kept, which drops an alpha byte. For example, ARGB
            // FF112233 gives #112233.
            return "#" + rgb.takeLast(3).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /** a plain-notation decimal, without trailing zeros */
        fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
    }
}

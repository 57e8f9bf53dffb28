package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.embedded.SheetReader
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.odftoolkit.odfdom.doc.OdfTextDocument
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The readers a document import rests on (PDF with its ruled tables through tabula, ODT, DOCX,
 * HTML), the HTML page an export draws, and the sheet engine's formulas and imports.
 */
class DocumentFilesTest {
    private val mapper = JsonMapper.builder().build()
    /**
     * Passed wherever a reader takes a function of bytes and a name; it answers null to every
     * call.
     */
    private val none: (ByteArray, String) -> String? = { _, _ -> null }

    private fun types(doc: JsonNode) = doc.path("content").values().map { it.path("type").asString() }
    /**
     * Joins child text with no separator, so two cells holding "A1" and "B2" read as "A1B2", and
     * empty cells add nothing.
     */
    private fun text(node: JsonNode): String =
        if (node.has("text")) node.path("text").asString() else node.path("content").values().joinToString("") { text(it) }

    @Test
    fun `a PDF's heading text and its ruled table are read, the table by tabula`() {
        val pdf = PDDocument().use { doc ->
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            PDPageContentStream(doc, page).use { out ->
                out.beginText(); out.setFont(font, 12f); out.newLineAtOffset(72f, 760f); out.showText("Quarterly figures"); out.endText()
                // A ruled table of two rows and two columns.
                val left = 72f; val top = 700f; val w = 150f; val h = 24f
                // Three horizontal rules at y 700, 676 and 652 bound two rows 24 high, each rule
                // 300 wide.
                for (r in 0..2) { out.moveTo(left, top - r * h); out.lineTo(left + 2 * w, top - r * h) }
                // Three vertical rules at x 72, 222 and 372 bound two columns 150 wide, from y 700
                // down to 652.
                for (c in 0..2) { out.moveTo(left + c * w, top); out.lineTo(left + c * w, top - 2 * h) }
                out.stroke()
                // Each string starts 6 right of its column's rule and 16 below its row's top rule,
                // so it sits inside its cell: "North" at (78, 660).
                listOf(listOf("Region", "Sales"), listOf("North", "120")).forEachIndexed { r, row ->
                    row.forEachIndexed { c, cell ->
                        out.beginText(); out.setFont(font, 11f); out.newLineAtOffset(left + c * w + 6, top - r * h - 16); out.showText(cell); out.endText()
                    }
                }
            }
            ByteArrayOutputStream().also(doc::save).toByteArray()
        }
        val read = DocumentPdfReader(mapper).read(pdf) { _, _ -> null }
        assertTrue(text(read).contains("Quarterly figures"))
        val table = read.path("content").values().single { it.path("type").asString() == "table" }
        assertEquals(listOf(listOf("Region", "Sales"), listOf("North", "120")),
            table.path("content").values().map { row -> row.path("content").values().map { text(it).trim() } })
    }

    @Test
    fun `ODT, DOCX and HTML files are read into paragraphs, headings and tables`() {
        val odt = OdfTextDocument.newTextDocument().use { doc ->
            doc.newParagraph("Zażółć gęślą jaźń")
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
        assertTrue(text(DocumentOdtReader(mapper).read(odt, none)).contains("Zażółć gęślą jaźń"))

        val docxBytes = XWPFDocument().use { doc ->
            doc.createParagraph().createRun().setText("First paragraph")
            doc.createTable(2, 2).apply { getRow(0).getCell(0).text = "A1"; getRow(1).getCell(1).text = "B2" }
            ByteArrayOutputStream().also { doc.write(it) }.toByteArray()
        }
        val docx = DocumentDocxReader(mapper).read(docxBytes, none)
        assertEquals(listOf("paragraph", "table"), types(docx))
        // Row 0 column 1 and row 1 column 0 stay empty, so the table's joined text is exactly
        // "A1B2".
        assertEquals("A1B2", text(docx.path("content").path(1)))

        val html = DocumentHtmlReader(mapper).read(
            "<h2>Title</h2><p>Some <b>bold</b> text</p><table><tr><th>k</th><td colspan=\"2\">v</td></tr></table>".toByteArray(),
        ) { _, _ -> null }
        assertEquals(listOf("heading", "paragraph", "table"), types(html))
        // Table, row 0, cell 1: the td after the th, whose colspan must come through as 2.
        assertEquals(2, html.path("content").path(2).path("content").path(0).path("content").path(1).path("attrs").path("colspan").asInt())
    }

    @Test
    fun `the exported page carries its page size and highlights a code block`() {
        val doc = mapper.readTree("""{"type":"doc","content":[{"type":"codeBlock","attrs":{"language":"kt"},"content":[{"type":"text","text":"val x = \"a\" // note"}]}]}""")
        val page = DocumentHtml().page("Notes", doc, DocumentPage(148.0, 210.0, 20.0))
        // The page size and margin are written in millimetres to two decimals.
        assertTrue(page.contains("@page { size: 148.00mm 210.00mm; margin: 20.00mm; }"))
        assertTrue(page.contains("data-language=\"kotlin\""))
        assertTrue(page.contains("<span style=\"color: #0033b3\">val</span>"), page)
        // The string's quotes are accepted either as entities or as plain characters.
        assertTrue(page.contains("&quot;a&quot;</span>") || page.contains("\"a\"</span>"), page)
    }

    @Test
    fun `a sheet computes its formulas, and is read back from its own xlsx and from CSV`() {
        val engine = SheetEngine()
        val tabs = listOf(SheetTab("Data", mapOf("A1" to "2", "A2" to "3", "A3" to "=SUM(A1:A2)*10", "B1" to "=NOSUCH(1)")))
        val values = engine.values(tabs).single().second
        // (2 + 3) * 10 = 50.
        assertEquals("50", values.getValue("A3").shown)
        // An unknown function gives a value of type "e" rather than failing the whole tab.
        assertEquals("e", values.getValue("B1").type)

        val reader = SheetReader()
        val limits = SheetReader.Limits(rows = 1000, characters = 100_000, unpackedBytes = 10L * 1024 * 1024)
        val xlsx = engine.xlsx(tabs)
        val back = engine.imported(reader.workbook(xlsx, null, 1, null, limits)) { reader.workbook(xlsx, it, 1, null, limits) }
        // The formula text itself survives the round trip, not only its computed value.
        assertEquals("=SUM(A1:A2)*10", back.single().cells["A3"])

        // The semicolon-separated lines come back as columns A and B; a CSV has one tab, so the
        // function refuses any other.
        val csv = engine.imported(reader.csv("name;amount\nNorth;120\n", 1, null, limits)) { SheetReader.Reading.Refused("one tab") }
        assertEquals(mapOf("A1" to "name", "B1" to "amount", "A2" to "North", "B2" to "120"), csv.single().cells)
    }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Documents from the server's start: catalogs and documents, links between them, exports and imports, and the assistant beside one. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocumentsTest {

    @LocalServerPort var port = 0

    private val mapper = JsonMapper.builder().build()

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    private fun Caller.workspace(): Long =
        graphql("mutation { createWorkspace(input: {name: \"Documents ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()

    private fun Caller.document(ws: Long, name: String, content: String, catalogId: Long? = null, pageSize: String? = null): JsonNode =
        graphql(
            "mutation(\$w: ID!, \$n: String!, \$c: ID, \$d: String, \$p: String) { createDocument(workspaceId: \$w, name: \$n, catalogId: \$c, content: \$d, pageSize: \$p) { id revision catalogName pageSize words } }",
            mapOf("w" to ws, "n" to name, "c" to catalogId, "d" to content, "p" to pageSize),
        ).path("createDocument")

    private fun text(node: JsonNode): String =
        if (node.has("text")) node.path("text").asString() else node.path("content").values().joinToString(" ") { text(it) }

    @Test
    fun `catalogs and documents are made, renamed, moved, saved, searched, linked and removed, on the workspace's page size`() {
        val ada = ada()
        val ws = ada.workspace()
        val letters = ada.graphql("mutation(\$w: ID!) { createDocumentCatalog(workspaceId: \$w, name: \"Letters\") { id } }", mapOf("w" to ws))
            .path("createDocumentCatalog").path("id").asLong()
        val offer = ada.document(ws, "Offer", doc(paragraph("Prices for the spring season")), letters)
        // "Prices for the spring season" is five words; A4 holds until the workspace default
        // changes.
        assertEquals("Letters|A4|5", "${offer.path("catalogName").asString()}|${offer.path("pageSize").asString()}|${offer.path("words").asString()}")
        val id = offer.path("id").asLong()

        // The page size is taken in lower case and answered in upper case.
        assertEquals("LETTER", ada.graphql("mutation(\$w: ID!) { setDocumentPageSizeDefault(workspaceId: \$w, pageSize: \"letter\") }", mapOf("w" to ws)).path("setDocumentPageSizeDefault").asString())
        assertEquals("DocumentPageSizeInvalid", ada.graphql("mutation(\$w: ID!) { setDocumentPageSizeDefault(workspaceId: \$w, pageSize: \"B9\") }", mapOf("w" to ws)).path("error").asString())
        // The link names the offer by its id; this is what puts Reply among the offer's
        // mentionedBy.
        val link = "{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"See \"},{\"type\":\"documentLink\",\"attrs\":{\"document\":$id}}]}"
        val reply = ada.document(ws, "Reply", doc(link))
        // Filed in the workspace's first catalog by name, there being no General one.
        assertEquals("Letters|LETTER", "${reply.path("catalogName").asString()}|${reply.path("pageSize").asString()}")

        ada.graphql("mutation(\$id: ID!) { renameDocument(id: \$id, name: \"Spring offer\") { id } }", mapOf("id" to id))
        val archive = ada.graphql("mutation(\$w: ID!) { createDocumentCatalog(workspaceId: \$w, name: \"Archive\") { id } }", mapOf("w" to ws))
            .path("createDocumentCatalog").path("id").asLong()
        ada.graphql("mutation(\$id: ID!, \$c: ID!) { moveDocument(id: \$id, catalogId: \$c) { id } }", mapOf("id" to id, "c" to archive))
        val save = "mutation(\$id: ID!, \$d: String!, \$r: Int) { saveDocument(id: \$id, content: \$d, revision: \$r, orientation: \"landscape\") { revision page { widthMm } } }"
        // Revision 1 matches the stored one, so the save goes through and makes revision 2;
        // landscape turns A4 to 297 mm wide.
        val saved = ada.graphql(save, mapOf("id" to id, "d" to doc(paragraph("Prices for the summer season")), "r" to 1)).path("saveDocument")
        assertEquals("2|297.0", "${saved.path("revision").asString()}|${saved.path("page").path("widthMm").asString()}")
        // The same revision 1 is now stale, and the save is refused rather than overwriting
        // revision 2.
        assertEquals("DocumentChanged", ada.graphql(save, mapOf("id" to id, "d" to doc(paragraph("Stale")), "r" to 1)).path("error").asString())

        val read = ada.graphql("query(\$id: ID!) { document(id: \$id) { name catalogName mentionedBy { name catalogName } } }", mapOf("id" to id)).path("document")
        // The new name and catalog both show, and Reply, still in Letters, is found through its
        // link.
        assertEquals("Spring offer|Archive|Reply Letters", "${read.path("name").asString()}|${read.path("catalogName").asString()}|" +
            read.path("mentionedBy").values().joinToString { "${it.path("name").asString()} ${it.path("catalogName").asString()}" })
        val hits = ada.graphql("query(\$w: ID!) { searchDocuments(workspaceId: \$w, text: \"summer\") { document { name } snippet } }", mapOf("w" to ws)).path("searchDocuments")
        assertEquals(listOf("Spring offer"), hits.values().map { it.path("document").path("name").asString() })
        assertTrue("summer" in hits.path(0).path("snippet").asString())

        // Archive still holds the moved document, so it cannot be deleted until that document is
        // gone.
        assertEquals("DocumentCatalogNotEmpty", ada.graphql("mutation(\$c: ID!) { deleteDocumentCatalog(id: \$c) }", mapOf("c" to archive)).path("error").asString())
        assertTrue(ada.graphql("mutation(\$id: ID!) { deleteDocument(id: \$id) }", mapOf("id" to id)).path("deleteDocument").asBoolean())
        assertTrue(ada.graphql("query(\$id: ID!) { document(id: \$id) { id } }", mapOf("id" to id)).path("document").isNull)
        // The newest document's id, once it is deleted, goes to no later one.
        val draft = ada.document(ws, "Draft", doc(paragraph("Soon gone")), letters).path("id").asLong()
        ada.graphql("mutation(\$id: ID!) { deleteDocument(id: \$id) }", mapOf("id" to draft))
        // The new id must be greater than the deleted draft's, proving the deleted id was not
        // reused.
        assertTrue(ada.document(ws, "Second draft", doc(paragraph("Here to stay")), letters).path("id").asLong() > draft)
        assertTrue(ada.graphql("mutation(\$c: ID!) { deleteDocumentCatalog(id: \$c) }", mapOf("c" to archive)).path("deleteDocumentCatalog").asBoolean())
    }

    @Test
    fun `a document exports as PDF with its fonts, HTML and ODT, and ODT, DOCX, HTML and PDF files import with their tables`() {
        val ada = ada()
        val ws = ada.workspace()
        // The Polish letters need a font that covers them, both in the PDF export and on the way
        // back in.
        val id = ada.document(ws, "Zażółć", doc(heading("Zażółć gęślą jaźń"), TABLE)).path("id").asLong()

        val pdf = download("/api/documents/$id/export/pdf")
        Loader.loadPDF(pdf).use { read ->
            assertTrue("Zażółć gęślą jaźń" in PDFTextStripper().getText(read))
            val fonts = read.getPage(0).resources.fontNames.map { read.getPage(0).resources.getFont(it) }
            // Every font on page one must be embedded and a DejaVu face; the names are listed when
            // this fails.
            assertTrue(fonts.isNotEmpty() && fonts.all { it.isEmbedded && "DejaVu" in it.name }, fonts.joinToString { it.name })
        }
        // An id that does not exist gives 404.
        assertEquals(404, ada.get("/api/documents/999999/export/pdf").status)
        val html = String(download("/api/documents/$id/export/html"))
        assertTrue("<table" in html && "Zażółć gęślą jaźń" in html)
        val odt = download("/api/documents/$id/export/odt")

        val docx = ByteArrayOutputStream().also { out ->
            XWPFDocument().use { d ->
                d.createParagraph().createRun().setText("Zażółć gęślą jaźń")
                val table = d.createTable(2, 2)
                listOf(listOf("Region", "Sales"), listOf("North", "120")).forEachIndexed { r, row -> row.forEachIndexed { c, v -> table.getRow(r).getCell(c).text = v } }
                d.write(out)
            }
        }.toByteArray()
        // The files the export produced are read back into the same document, beside a DOCX made
        // here with the same cells.
        val files = mapOf("back.odt" to odt, "letter.docx" to docx, "page.html" to html.toByteArray(), "back.pdf" to pdf)
        for ((name, bytes) in files) {
            val imported = ada.graphql(
                "mutation(\$id: ID!, \$f: String!, \$b: String!) { importDocumentFile(id: \$id, filename: \$f, file: \$b) { content format } }",
                mapOf("id" to id, "f" to name, "b" to Base64.getEncoder().encodeToString(bytes)),
            ).path("importDocumentFile")
            val content = mapper.readTree(imported.path("content").asString())
            assertTrue("Zażółć gęślą jaźń" in text(content), "$name: $imported")
            val table = content.path("content").values().single { it.path("type").asString() == "table" }
            // Whitespace is collapsed because readers space cell text differently; each row joins
            // its cells with one space.
            assertEquals(listOf("Region Sales", "North 120"), table.path("content").values().map { text(it).replace(Regex("\\s+"), " ").trim() }, name)
        }
    }

    @Test
    fun `the assistant answers about a document, writes it through its tools, answers the editor's ask, and translates`() {
        val ada = ada()
        val ws = ada.workspace()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.wideEndpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val id = ada.document(ws, "Notes", doc(paragraph("The plan is ready"))).path("id").asLong()
        val ask = "mutation(\$id: ID!, \$m: ID!, \$t: String!, \$r: Boolean) { askDocument(id: \$id, modelId: \$m, messages: [{role: \"user\", content: \$t}], readOnly: \$r) { answer changed document { revision content } } }"

        val plain = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to "what is written", "r" to true)).path("askDocument")
        // With readOnly true nothing is written, so changed is false and the revision stays 1.
        assertEquals("false|1", "${plain.path("changed").asString()}|${plain.path("document").path("revision").asString()}", plain.toString())
        // The answer carries the asked words in reverse order: "what is written" gives "written is
        // what".
        assertTrue("written is what" in plain.path("answer").asString(), plain.toString())

        // Names the append tool with its arguments; with readOnly false the section is written and
        // the revision goes to 2.
        val append = "orknux_append_document_section {\"document\": \"$id\", \"heading\": \"Budget\", \"markdown\": \"Forty thousand\"}"
        val wrote = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to append, "r" to false)).path("askDocument")
        assertEquals("true|2", "${wrote.path("changed").asString()}|${wrote.path("document").path("revision").asString()}", wrote.toString())
        assertTrue("Forty thousand" in wrote.path("document").path("content").asString())

        // The editor's ask is filed over REST and starts out waiting; its answer is fetched with a
        // wait, by id.
        val filed = ada.post("/api/design/documents/$id/asks", mapOf("modelId" to model.toLong(), "messages" to listOf(mapOf("role" to "user", "content" to "who wrote it")), "readOnly" to true))
        assertEquals("WAITING", filed.json.path("status").asString(), filed.body)
        val answered = ada.get("/api/editor-asks/${filed.json.path("id").asString()}?wait=30").json
        assertTrue("it wrote who" in answered.toString(), answered.toString())

        val translate = "mutation(\$id: ID!, \$m: ID!) { translateDocumentText(id: \$id, modelId: \$m, text: \"good morning\", language: \"pl\", before: \"He said\") }"
        assertTrue("morning" in ada.graphql(translate, mapOf("id" to id, "m" to model)).path("translateDocumentText").asString())
        // An unknown target language is refused before the model is asked.
        assertEquals("DocumentTranslationLanguage", ada.graphql(translate.replace("\"pl\"", "\"xx\""), mapOf("id" to id, "m" to model)).path("error").asString())
    }

    /** The file at [path], fetched by a client of ada's own: the caller reads answers as text. */
    private fun download(path: String): ByteArray {
        // A client of its own with a cookie store, so the session cookie from the sign-in goes
        // with the download.
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.discarding())
        val answer = http.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals(200, answer.statusCode(), path)
        return answer.body()
    }

    companion object {
        /**
         * Two rows of two cells, one paragraph each: the same cells as the DOCX built for import.
         */
        val TABLE = "{\"type\":\"table\",\"content\":[" +
            listOf(listOf("Region", "Sales"), listOf("North", "120")).joinToString(",") { row ->
                "{\"type\":\"tableRow\",\"content\":[" + row.joinToString(",") { "{\"type\":\"tableCell\",\"content\":[${paragraph(it)}]}" } + "]}"
            } + "]}"

        /**
         * The text is put into the JSON unescaped, so it must hold no quote or backslash.
         */
        fun paragraph(text: String) = "{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"$text\"}]}"
        fun heading(text: String) = "{\"type\":\"heading\",\"attrs\":{\"level\":1},\"content\":[{\"type\":\"text\",\"text\":\"$text\"}]}"
        fun doc(vararg blocks: String) = "{\"type\":\"doc\",\"content\":[${blocks.joinToString(",")}]}"

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // As the server's main does before Spring starts: the ODF reader needs the JDK's own XML parser.
            JdkXmlParsers.prefer()
            val data = Files.createTempDirectory("orknux-documents")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

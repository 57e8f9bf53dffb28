package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Diagrams from the server's start: catalogs and diagrams, their exports and pictures, the chat beside one, and sources. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DiagramTest {

    @LocalServerPort var port = 0

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    private fun Caller.workspace(): Long =
        graphql("mutation { createWorkspace(input: {name: \"Diagrams ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()

    /**
     * A null catalogId sends no catalog.
     */
    private fun Caller.diagram(ws: Long, name: String, document: String, catalogId: Long? = null): JsonNode =
        graphql(
            "mutation(\$w: ID!, \$n: String!, \$c: ID, \$d: String) { createDiagram(workspaceId: \$w, name: \$n, catalogId: \$c, document: \$d) { id revision catalogName nodeCount edgeCount } }",
            mapOf("w" to ws, "n" to name, "c" to catalogId, "d" to document),
        ).path("createDiagram")

    @Test
    fun `catalogs and diagrams are made, changed, saved, searched, indexed and removed`() {
        val ada = ada()
        val ws = ada.workspace()
        val systems = ada.graphql("mutation(\$w: ID!) { createDiagramCatalog(workspaceId: \$w, name: \"Systems\") { id } }", mapOf("w" to ws))
            .path("createDiagramCatalog").path("id").asLong()
        val made = ada.diagram(ws, "Checkout", SHOP, systems)
        // SHOP has two nodes and one edge.
        assertEquals(listOf("Systems", "2", "1"), listOf(made.path("catalogName").asString(), made.path("nodeCount").asString(), made.path("edgeCount").asString()))
        val id = made.path("id").asLong()

        ada.graphql("mutation(\$id: ID!) { renameDiagram(id: \$id, name: \"Checkout flow\") { id } }", mapOf("id" to id))
        ada.graphql("mutation(\$id: ID!) { describeDiagram(id: \$id, description: \"Paying for an order\") { id } }", mapOf("id" to id))
        val general = ada.graphql("mutation(\$w: ID!) { createDiagramCatalog(workspaceId: \$w, name: \"General\") { id } }", mapOf("w" to ws))
            .path("createDiagramCatalog").path("id").asLong()
        ada.graphql("mutation(\$id: ID!, \$c: ID!) { moveDiagram(id: \$id, catalogId: \$c) { id } }", mapOf("id" to id, "c" to general))
        ada.graphql("mutation(\$id: ID!) { setDiagramAgentAccess(id: \$id, access: READ) { id } }", mapOf("id" to id))

        val save = "mutation(\$id: ID!, \$d: String!, \$r: Int) { saveDiagram(id: \$id, document: \$d, revision: \$r) { revision nodeCount } }"
        assertEquals(2, ada.graphql(save, mapOf("id" to id, "d" to BANK, "r" to 1)).path("saveDiagram").path("revision").asInt())
        // A second save naming revision 1 is stale once the first moved it to 2.
        assertEquals("DiagramChanged", ada.graphql(save, mapOf("id" to id, "d" to SHOP, "r" to 1)).path("error").asString())

        val read = ada.graphql("query(\$id: ID!) { diagram(id: \$id) { name description catalogName agentAccess nodeCount edgeCount } }", mapOf("id" to id)).path("diagram")
        // BANK has 3 nodes and 2 edges; the name, description, catalog and access set earlier
        // survive a save of a new document.
        assertEquals("Checkout flow|Paying for an order|General|READ|3|2",
            listOf("name", "description", "catalogName", "agentAccess", "nodeCount", "edgeCount").joinToString("|") { read.path(it).asString() })

        val hits = ada.graphql("query(\$w: ID!) { searchDiagrams(workspaceId: \$w, query: \"bank\") { diagramId nodeId } }", mapOf("w" to ws)).path("searchDiagrams")
        // "bank" matches only node c, labelled "Bank", so letter case does not matter.
        assertEquals(listOf("$id:c"), hits.values().map { "${it.path("diagramId").asString()}:${it.path("nodeId").asString()}" })
        val index = ada.graphql("query(\$w: ID!) { diagramNodeIndex(workspaceId: \$w) { nodeId label } }", mapOf("w" to ws)).path("diagramNodeIndex")
        // The index lists nodes in the order the document gives them.
        assertEquals(listOf("a:Shop", "b:Payment gateway", "c:Bank"), index.values().map { "${it.path("nodeId").asString()}:${it.path("label").asString()}" })

        // "General" still holds the diagram, so it cannot be deleted yet.
        assertEquals("DiagramCatalogNotEmpty", ada.graphql("mutation(\$c: ID!) { deleteDiagramCatalog(id: \$c) }", mapOf("c" to general)).path("error").asString())
        assertTrue(ada.graphql("mutation(\$id: ID!) { deleteDiagram(id: \$id) }", mapOf("id" to id)).path("deleteDiagram").asBoolean())
        assertTrue(ada.graphql("query(\$id: ID!) { diagram(id: \$id) { id } }", mapOf("id" to id)).path("diagram").isNull)
        // Once deleted, the diagram's export and its image upload both answer 404.
        assertEquals(listOf(404, 404), listOf(ada.get("/api/diagrams/$id/export/svg").status,
            ada.upload("/api/diagrams/$id/images", "file", "dot.png", "image/png", Base64.getDecoder().decode(RED_DOT)).status))
        assertTrue(ada.graphql("mutation(\$c: ID!) { deleteDiagramCatalog(id: \$c) }", mapOf("c" to general)).path("deleteDiagramCatalog").asBoolean())
        // After "General" is removed only "Systems" remains.
        assertEquals(listOf("Systems"), ada.graphql("query(\$w: ID!) { diagramCatalogs(workspaceId: \$w) { name } }", mapOf("w" to ws))
            .path("diagramCatalogs").values().map { it.path("name").asString() })
    }

    @Test
    fun `a diagram exports as SVG, PNG and PDF, with the picture uploaded to it`() {
        val ada = ada()
        val ws = ada.workspace()
        val id = ada.diagram(ws, "Shop", SHOP).path("id").asLong()
        // A plain client with a cookie store, so bodies come back as bytes and headers can be
        // read.
        val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        fun get(path: String) = http.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).build(), HttpResponse.BodyHandlers.ofByteArray())
        // Signing in on this client stores the session cookie that later requests send.
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.discarding())

        val picture = Base64.getDecoder().decode(RED_DOT)
        val boundary = "diagram-picture"
        // A multipart body built by hand; the boundary must not occur in the picture's bytes.
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dot.png\"\r\nContent-Type: image/png\r\n\r\n".toByteArray() +
            picture + "\r\n--$boundary--\r\n".toByteArray()
        val uploaded = http.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/api/diagrams/$id/images"))
                .header("Content-Type", "multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, uploaded.statusCode(), uploaded.body())
        // The image's id is read out of the JSON reply.
        val image = Regex("\"id\":\"(\\d+)\"").find(uploaded.body())!!.groupValues[1]
        // The stored picture comes back byte for byte.
        assertTrue(get("/api/diagram-images/$image").body().contentEquals(picture))

        // Puts an image node pointing at the uploaded picture first in the node list.
        val shown = SHOP.replace("\"nodes\":[", "\"nodes\":[{\"id\":\"p\",\"kind\":\"image\",\"label\":\"Logo\",\"x\":0,\"y\":100,\"w\":80,\"h\":80,\"image\":\"$image\"},")
        ada.graphql("mutation(\$id: ID!, \$d: String!) { saveDiagram(id: \$id, document: \$d) { id } }", mapOf("id" to id, "d" to shown))

        val svg = String(get("/api/diagrams/$id/export/svg").body())
        assertTrue(svg.startsWith("<svg") && "Payment gateway" in svg, svg.take(200))
        // The SVG carries the picture inline as a data URI instead of a link to it.
        assertTrue("data:image/png;base64," in svg, svg)

        val png = get("/api/diagrams/$id/export/png?scale=2")
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""))
        val drawn = ImageIO.read(png.body().inputStream())
        val width = Regex("width=\"(\\d+)\"").find(svg)!!.groupValues[1].toInt()
        // scale=2 doubles the first width attribute in the SVG: 400 there gives a 800 pixel wide
        // PNG.
        assertEquals(width * 2, drawn.width)

        val pdf = get("/api/diagrams/$id/export/pdf")
        Loader.loadPDF(pdf.body()).use { read ->
            assertEquals(1, read.numberOfPages)
            assertTrue("Payment gateway" in PDFTextStripper().getText(read))
            val fonts = read.getPage(0).resources.fontNames.map { read.getPage(0).resources.getFont(it) }
            // Every font in the PDF must be embedded and of the one family the test expects.
            assertTrue(fonts.isNotEmpty() && fonts.all { it.isEmbedded && "DejaVu" in it.name }, fonts.joinToString { it.name })
        }
    }

    @Test
    fun `the assistant answers about a diagram and changes it through its tools`() {
        val ada = ada()
        val ws = ada.workspace()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.wideEndpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val id = ada.diagram(ws, "Shop", SHOP).path("id").asLong()
        val ask = "mutation(\$id: ID!, \$m: ID!, \$t: String!) { askDiagram(id: \$id, modelId: \$m, messages: [{role: \"user\", content: \$t}]) { answer changed diagram { nodeCount revision } } }"

        val plain = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to "what is drawn")).path("askDiagram")
        // A plain question changes nothing, so revision stays 1.
        assertEquals("false|1", "${plain.path("changed").asString()}|${plain.path("diagram").path("revision").asString()}")
        // The model answers with the words of the message reversed, which is what this checks.
        assertTrue("drawn is what" in plain.path("answer").asString(), plain.toString())

        val change = "orknux_change_diagram {\"diagram\": \"$id\", \"addNodes\": [{\"id\": \"w\", \"label\": \"Warehouse\", \"x\": 0, \"y\": 200}]}"
        val changed = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to change)).path("askDiagram")
        // Adding "w" to SHOP's two nodes gives 3.
        assertEquals("true|3", "${changed.path("changed").asString()}|${changed.path("diagram").path("nodeCount").asString()}", changed.toString())
        assertTrue("Warehouse" in changed.path("answer").asString())
    }

    @Test
    fun `a diagram's sources are listed, fetched and the workspace's set`() {
        val ada = ada()
        val ws = ada.workspace()
        // A code link with a line range.
        val code = "https://github.com/acme/shop/blob/main/src/Main.kt#L1-L5"
        val id = ada.diagram(ws, "Code", "{\"nodes\":[{\"id\":\"m\",\"kind\":\"code\",\"label\":\"Main\",\"x\":0,\"y\":0,\"w\":300,\"h\":200,\"source\":\"$code\"}]}").path("id").asLong()

        val listed = ada.graphql("query(\$id: ID!) { diagramSources(diagramId: \$id) { kind source configured } }", mapOf("id" to id)).path("diagramSources")
        // Listed from the code node and not yet configured.
        assertEquals(listOf("CODE $code false"), listed.values().map { "${it.path("kind").asString()} ${it.path("source").asString()} ${it.path("configured").asString()}" })
        val fetch = "mutation(\$id: ID!, \$s: String!) { fetchDiagramSource(diagramId: \$id, kind: CODE, source: \$s) { source configured } }"
        // Spaces around the link are trimmed.
        assertEquals(code, ada.graphql(fetch, mapOf("id" to id, "s" to " $code ")).path("fetchDiagramSource").path("source").asString())
        // A link not of the accepted form is refused.
        assertEquals("DiagramSourceInvalid", ada.graphql(fetch, mapOf("id" to id, "s" to "https://example.com/a.kt")).path("error").asString())

        val set = "mutation(\$w: ID!, \$m: Int) { setWorkspaceDiagramSources(workspaceId: \$w, fetchMinutes: \$m) { diagramFetchMinutes } }"
        assertEquals(30, ada.graphql(set, mapOf("w" to ws, "m" to 30)).path("setWorkspaceDiagramSources").path("diagramFetchMinutes").asInt())
        // 30 minutes is accepted; 20000 is out of range and refused.
        assertEquals("DiagramFetchMinutesInvalid", ada.graphql(set, mapOf("w" to ws, "m" to 20000)).path("error").asString())
        // A connection id that does not fit is refused.
        assertEquals("DiagramJiraConnectionUnfit",
            ada.graphql("mutation(\$w: ID!) { setWorkspaceDiagramSources(workspaceId: \$w, jiraConnectionId: 999) { id } }", mapOf("w" to ws)).path("error").asString())
    }

    @Test
    fun `two viewers of a diagram see each other's pointers and the saves`() {
        val ada = ada()
        val id = ada.diagram(ada.workspace(), "Shared", SHOP).path("id").asLong()
        val a = ada.watch("/api/live/diagrams/$id?viewer=tab-a")
        val b = ada.watch("/api/live/diagrams/$id?viewer=tab-b")
        // Each viewer's first event is "hello" with the current revision.
        assertTrue(a.next("hello").contains("\"revision\":1"))
        // Reading b's hello first leaves the pointer as b's next event.
        b.next("hello")
        // Gives both live streams time to register before anything is sent.
        Thread.sleep(300)
        assertEquals(204, ada.post("/api/live/diagrams/$id/pointer", mapOf("viewer" to "tab-a", "x" to 4.0, "y" to 2.0)).status)
        assertTrue(b.next("pointer").contains("\"viewer\":\"tab-a\""))
        // The viewer is sent with the save so others see who saved.
        ada.graphql("mutation(\$id: ID!, \$d: String!) { saveDiagram(id: \$id, document: \$d, viewer: \"tab-a\") { id } }", mapOf("id" to id, "d" to BANK))
        // The saving viewer is named in the event that other viewers receive.
        assertTrue(b.next("saved").let { it.contains("\"revision\":2") && it.contains("\"viewer\":\"tab-a\"") })
        // Pointers sent to a diagram that does not exist get 404.
        assertEquals(404, ada.post("/api/live/diagrams/999999/pointer", mapOf("viewer" to "tab-a", "x" to 0.0, "y" to 0.0)).status)
    }

    companion object {
        const val SHOP = "{\"nodes\":[{\"id\":\"a\",\"label\":\"Shop\",\"x\":0,\"y\":0,\"w\":160,\"h\":60},{\"id\":\"b\",\"label\":\"Payment gateway\",\"x\":240,\"y\":0,\"w\":160,\"h\":60}]," +
            "\"edges\":[{\"id\":\"e1\",\"from\":\"a\",\"to\":\"b\",\"label\":\"pays\"}]}"
        const val BANK = "{\"nodes\":[{\"id\":\"a\",\"label\":\"Shop\",\"x\":0,\"y\":0,\"w\":160,\"h\":60},{\"id\":\"b\",\"label\":\"Payment gateway\",\"x\":240,\"y\":0,\"w\":160,\"h\":60}," +
            "{\"id\":\"c\",\"label\":\"Bank\",\"x\":480,\"y\":0,\"w\":160,\"h\":60}],\"edges\":[{\"id\":\"e1\",\"from\":\"a\",\"to\":\"b\"},{\"id\":\"e2\",\"from\":\"b\",\"to\":\"c\",\"label\":\"settles\"}]}"

        /** A 4 by 4 red PNG. */
        const val RED_DOT = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg=="

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-diagrams")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** Wireframes from the server's start: made, saved, moved, hosted, written out as HTML, given a picture, and changed by the assistant's tools. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WireframeTest {

    /**
     * Spring sets this to the random port once the server is up; it is 0 until then.
     */
    @LocalServerPort var port = 0

    /**
     * Fails the test at sign-in if it does not answer 200, so a later failure cannot hide a
     * sign-in problem.
     */
    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /**
     * The name carries nanoTime so every test gets a workspace of its own, though all tests in
     * this class share one server and one data directory.
     */
    private fun Caller.workspace(): Long =
        graphql("mutation { createWorkspace(input: {name: \"Wireframes ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()

    @Test
    fun `a wireframe is made, saved, moved, hosted, exported, given a picture and removed`() {
        val ada = ada()
        val ws = ada.workspace()
        val made = ada.graphql(
            "mutation(\$w: ID!, \$d: String) { createWireframe(workspaceId: \$w, name: \"Sign up\", document: \$d) { id revision elementCount catalogName } }",
            mapOf("w" to ws, "d" to SIGN_UP),
        ).path("createWireframe")
        // A new wireframe starts at revision 1, SIGN_UP has two elements, and with no catalog
        // given it lands in "General".
        assertEquals("1|2|General", "${made.path("revision").asInt()}|${made.path("elementCount").asInt()}|${made.path("catalogName").asString()}")
        val id = made.path("id").asLong()

        val save = "mutation(\$id: ID!, \$d: String!, \$r: Int) { saveWireframe(id: \$id, document: \$d, revision: \$r) { revision elementCount } }"
        // Saving against revision 1 succeeds and moves the wireframe to revision 2.
        assertEquals(2, ada.graphql(save, mapOf("id" to id, "d" to SIGN_UP.replace("Join", "Create account"), "r" to 1)).path("saveWireframe").path("revision").asInt())
        // A second save that still names revision 1 is now stale and is refused whole, leaving
        // revision 2 in place.
        assertEquals("WireframeChanged", ada.graphql(save, mapOf("id" to id, "d" to SIGN_UP, "r" to 1)).path("error").asString())

        val html = ada.graphql("mutation(\$id: ID!) { exportWireframeHtml(id: \$id) }", mapOf("id" to id)).path("exportWireframeHtml").asString()
        assertTrue("Create account" in html && "<html" in html.lowercase(), html.take(300))

        val hosted = ada.graphql("mutation(\$id: ID!) { hostWireframe(id: \$id) { hostedAs } }", mapOf("id" to id)).path("hostWireframe").path("hostedAs").asString()
        // hostedAs is "SAVED-" plus the artifact id that the /api/artifacts path takes.
        assertTrue(hosted.startsWith("SAVED-"), hosted)
        val page = ada.get("/api/artifacts/${hosted.removePrefix("SAVED-")}")
        assertTrue("Create account" in page.body, page.body.take(200))
        // Revision 2 is current because the refused save above changed nothing.
        ada.graphql(save, mapOf("id" to id, "d" to SIGN_UP.replace("Join", "Register"), "r" to 2))
        // The hosted page follows later saves without being hosted again.
        assertTrue("Register" in ada.get("/api/artifacts/${hosted.removePrefix("SAVED-")}").body)
        val download = ada.get("/api/wireframes/$id/html")
        assertEquals(200, download.status)
        assertTrue("Register" in download.body)
        assertTrue(ada.graphql("mutation(\$id: ID!) { unhostWireframe(id: \$id) { hostedAs } }", mapOf("id" to id)).path("unhostWireframe").path("hostedAs").isNull)
        // Once unhosted, the same artifact path answers 404.
        assertEquals(404, ada.get("/api/artifacts/${hosted.removePrefix("SAVED-")}").status)

        val picture = ada.graphql(
            "mutation(\$id: ID!, \$i: String!) { importWireframePicture(id: \$id, image: \$i, name: \"Dot\") { artifact name src } }",
            mapOf("id" to id, "i" to RED_DOT),
        ).path("importWireframePicture")
        assertTrue(picture.path("artifact").asString().startsWith("DESIGN-"), picture.toString())
        val again = ada.graphql(
            "mutation(\$id: ID!, \$a: String!) { importWireframePicture(id: \$id, artifact: \$a) { name } }",
            mapOf("id" to id, "a" to picture.path("artifact").asString()),
        ).path("importWireframePicture")
        // Importing again by artifact alone keeps the name given at the first import.
        assertEquals("Dot", again.path("name").asString())
        // An artifact id that does not exist is refused, not imported.
        assertEquals("WireframePictureRefused", ada.graphql("mutation(\$id: ID!) { importWireframePicture(id: \$id, artifact: \"DESIGN-999999\") { name } }", mapOf("id" to id)).path("error").asString())

        val catalog = ada.graphql("query(\$id: ID!) { wireframe(id: \$id) { catalogId } }", mapOf("id" to id)).path("wireframe").path("catalogId").asString()
        // Moving a wireframe into the catalog it is already in succeeds and reports the same
        // catalog.
        assertEquals("General", ada.graphql("mutation(\$id: ID!, \$c: ID!) { moveWireframe(id: \$id, catalogId: \$c) { catalogName } }", mapOf("id" to id, "c" to catalog))
            .path("moveWireframe").path("catalogName").asString())
        assertTrue(ada.graphql("mutation(\$id: ID!) { deleteWireframe(id: \$id) }", mapOf("id" to id)).path("deleteWireframe").asBoolean())
        assertTrue(ada.graphql("query(\$id: ID!) { wireframe(id: \$id) { id } }", mapOf("id" to id)).path("wireframe").isNull)
    }

    @Test
    fun `a wireframe catalog is made, a wireframe moved into it, and it is renamed and removed once empty`() {
        val ada = ada()
        val ws = ada.workspace()
        val create = "mutation(\$w: ID!, \$n: String!) { createDesignCatalog(workspaceId: \$w, kind: WIREFRAME, name: \$n) { id name } }"
        val drafts = ada.graphql(create, mapOf("w" to ws, "n" to " Drafts ")).path("createDesignCatalog").path("id").asString()
        // The first name had spaces around it and this one has none; the clash shows names are
        // trimmed before they are compared.
        assertEquals("DesignCatalogNameTaken", ada.graphql(create, mapOf("w" to ws, "n" to "Drafts")).path("error").asString())
        val id = ada.graphql("mutation(\$w: ID!, \$d: String) { createWireframe(workspaceId: \$w, name: \"Sign up\", document: \$d) { id } }", mapOf("w" to ws, "d" to SIGN_UP))
            .path("createWireframe").path("id").asString()
        assertEquals("Drafts", ada.graphql("mutation(\$id: ID!, \$c: ID!) { moveWireframe(id: \$id, catalogId: \$c) { catalogName } }", mapOf("id" to id, "c" to drafts))
            .path("moveWireframe").path("catalogName").asString())
        val list = "query(\$w: ID!) { designCatalogs(workspaceId: \$w, kind: WIREFRAME) { name isDefault count } }"
        // "General" is the default and is listed although this test never made it; its count drops
        // to 0 after the move.
        assertEquals("General true 0, Drafts false 1", ada.graphql(list, mapOf("w" to ws)).path("designCatalogs").values()
            .joinToString { "${it.path("name").asString()} ${it.path("isDefault").asBoolean()} ${it.path("count").asInt()}" })
        val delete = "mutation(\$w: ID!, \$c: ID!) { deleteDesignCatalog(workspaceId: \$w, kind: WIREFRAME, id: \$c) }"
        // A catalog still holding a wireframe cannot be deleted; the wireframe is removed first
        // below.
        assertEquals("DesignCatalogNotEmpty", ada.graphql(delete, mapOf("w" to ws, "c" to drafts)).path("error").asString())
        assertEquals("Sketches", ada.graphql("mutation(\$w: ID!, \$c: ID!) { renameDesignCatalog(workspaceId: \$w, kind: WIREFRAME, id: \$c, name: \"Sketches\") { name } }",
            mapOf("w" to ws, "c" to drafts)).path("renameDesignCatalog").path("name").asString())
        ada.graphql("mutation(\$id: ID!) { deleteWireframe(id: \$id) }", mapOf("id" to id))
        assertTrue(ada.graphql(delete, mapOf("w" to ws, "c" to drafts)).path("deleteDesignCatalog").asBoolean())
        // Deleting the same catalog twice gives NotFound the second time.
        assertEquals("DesignCatalogNotFound", ada.graphql(delete, mapOf("w" to ws, "c" to drafts)).path("error").asString())
    }

    @Test
    fun `the assistant changes a wireframe through its tools`() {
        val ada = ada()
        val ws = ada.workspace()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.wideEndpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val id = ada.graphql("mutation(\$w: ID!, \$d: String) { createWireframe(workspaceId: \$w, name: \"Sign up\", document: \$d) { id } }", mapOf("w" to ws, "d" to SIGN_UP))
            .path("createWireframe").path("id").asLong()
        val ask = "mutation(\$id: ID!, \$m: ID!, \$t: String!) { askWireframe(id: \$id, modelId: \$m, messages: [{role: \"user\", content: \$t}]) { answer changed wireframe { elementCount revision } } }"

        // The user message is a tool name followed by its JSON arguments; the assertions rely on
        // the model answering with exactly that call. It adds one element and removes "b".
        val change = "orknux_change_wireframe {\"wireframe\": \"$id\", \"add\": [{\"type\": \"text\", \"text\": \"Forgot password?\", \"x\": 24, \"y\": 200, \"w\": 200, \"h\": 20}], \"remove\": [\"b\"]}"
        val changed = ada.graphql(ask, mapOf("id" to id, "m" to model, "t" to change)).path("askWireframe")
        // Two elements minus "b" plus the new text leaves 2, and the change is one save, so
        // revision 1 becomes 2.
        assertEquals("true|2|2", "${changed.path("changed").asString()}|${changed.path("wireframe").path("elementCount").asInt()}|${changed.path("wireframe").path("revision").asInt()}", changed.toString())
        val document = ada.graphql("query(\$id: ID!) { wireframe(id: \$id) { document } }", mapOf("id" to id)).path("wireframe").path("document").asString()
        // "Join" is checked with its quotes so only the removed button's text value counts.
        assertTrue("Forgot password?" in document && "\"Join\"" !in document, document)

    }

    companion object {
        /**
         * The ids "a" and "b" are the ones the tool call above removes by.
         */
        const val SIGN_UP = """[{"id":"a","type":"input","text":"Email","x":24,"y":80,"w":320,"h":40},{"id":"b","type":"button","text":"Join","x":24,"y":140,"w":120,"h":40}]"""

        /** A 1 by 1 red PNG. */
        const val RED_DOT = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Each test class gets its own temporary data directory, so state saved here does not
            // reach other classes.
            val data = Files.createTempDirectory("orknux-wireframes")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

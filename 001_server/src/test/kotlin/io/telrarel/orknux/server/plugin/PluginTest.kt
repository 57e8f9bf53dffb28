package io.telrarel.orknux.server.plugin

import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.action.WorkflowFunctionRepository
import io.telrarel.orknux.server.model.ModelStandIn
import io.telrarel.orknux.server.obj.WorkflowObjectRepository
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.json.JsonMapper

/** Plugins uploaded and installed from the marketplace stand-in, used by agents and connections; the marketplace's recommendations and icons. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PluginTest {

    /**
     * Holds the random port the server was started on.
     */
    @LocalServerPort var port = 0

    @Autowired lateinit var workspaceConnections: WorkspaceConnectionRepository
    @Autowired lateinit var functions: WorkflowFunctionRepository
    @Autowired lateinit var objects: WorkflowObjectRepository

    private val json = JsonMapper.builder().build()

    /**
     * Signs in through Caller and fails the test unless the sign-in answers 200.
     */
    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /** A client signed in as ada. */
    private fun signedIn(): HttpClient = HttpClient.newBuilder().cookieHandler(CookieManager()).build().also { http ->
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.ofString())
    }

    /** Uploads [text] as the plugin file [name], as ada; the status and the answer. */
    private fun upload(name: String, text: String): Pair<Int, String> {
        // Each upload gets a fresh client and session, signed in as ada through its cookie.
        val http = signedIn()
        // The multipart body is written by hand with the boundary "b". The CRLF line ends and the
        // closing "--b--" are what the multipart format requires.
        val body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/javascript\r\n\r\n$text\r\n--b--\r\n"
        val answer = http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/plugins")).header("Content-Type", "multipart/form-data; boundary=b")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        return answer.statusCode() to answer.body()
    }

    /**
     * The first plugin listed with [key]. Throws NoSuchElementException if none is listed.
     */
    private fun id(ada: Caller, key: String) = ada.graphql("{ plugins { id key } }").path("plugins").values().first { it.path("key").asString() == key }.path("id").asString()

    @Test
    fun `an uploaded plugin's permissions are accepted, an agent uses its tool with the workspace's parameter and a connection is checked through its type`() {
        val ada = ada()
        // Renamed to greeter so it does not share the key acme with the plugin the marketplace
        // test installs on the same server.
        val (status, uploaded) = upload("acme.js", ACME.replace("id: \"acme\"", "id: \"greeter\""))
        assertEquals(200, status, uploaded)
        val plugin = json.readTree(uploaded).path("id").asString()
        // A plugin that asks for permissions cannot be enabled before they are accepted.
        assertEquals("PluginAgreementNeeded", ada.graphql("mutation(\$p: ID!) { setPluginEnabled(id: \$p, enabled: true) { enabled } }", mapOf("p" to plugin)).path("error").asString())
        // Its connection type is not offered until then either.
        assertTrue(ada.graphql("{ pluginConnectionTypes { id } }").path("pluginConnectionTypes").values().none { it.path("id").asString() == "greeter/service" })
        // Accepting the permissions also enables the plugin.
        assertEquals(true, ada.graphql("mutation(\$p: ID!) { acceptPluginPermissions(id: \$p) { enabled } }", mapOf("p" to plugin)).path("acceptPluginPermissions").path("enabled").asBoolean())

        // The nanoTime suffix gives each run a workspace name of its own.
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Plugins ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        // ACME declares greeting as required. It is set here for this workspace only.
        ada.graphql("mutation(\$w: ID!, \$p: ID!) { setPluginParameter(workspaceId: \$w, pluginId: \$p, name: \"greeting\", value: \"Good evening\") { name } }", mapOf("w" to ws, "p" to plugin))
        // The tool runs the function of its name as it was edited here.
        ada.graphql("mutation(\$id: ID!, \$in: UpdateFunctionInput!) { updateFunction(id: \$id, input: \$in) { name } }", mapOf("id" to functions.findByPluginId(plugin.toLong()).single().id,
            "in" to mapOf("typescript" to "//", "source" to "export default function main(name) { return orknux.context.settings.greeting + ', dear ' + name + '!' }")))
        // ", dear " appears only in the edited source, so this shows the edit ran rather than the
        // plugin's own greet. The result is JSON, hence the quotes.
        assertEquals("\"Good evening, dear Brian!\"", called(ada, ws, "greeter_greet", """{"name": "Brian"}"""))

        // The draft is checked by the plugin's check function, which calls the url and reports the
        // status it got.
        val check = "mutation(\$u: String!) { checkConnectionDraft(input: {name: \"Acme\", type: PLUGIN, pluginType: \"greeter/service\", url: \$u}) { status message } }"
        // /integrations/tags answers 200; the marketplace start-up poll relies on the same route.
        val up = ada.graphql(check, mapOf("u" to "${MarketplaceStandIn.endpoint}/integrations/tags")).path("checkConnectionDraft")
        assertEquals(listOf("CONNECTED", "Acme answered 200"), listOf(up.path("status").asString(), up.path("message").asString()))
        // An address that does not answer 200 gives FAILED.
        assertEquals("FAILED", ada.graphql(check, mapOf("u" to "${MarketplaceStandIn.endpoint}/nothing")).path("checkConnectionDraft").path("status").asString())

        // Saved, the workspace's connection is checked through its own handle, with the address it inherits.
        ada.graphql("mutation(\$u: String!) { createConnection(input: {name: \"Acme\", type: PLUGIN, pluginType: \"greeter/service\", url: \$u}) { id } }",
            mapOf("u" to "${MarketplaceStandIn.endpoint}/integrations/tags"))
        // requireNotNull fails the test when no connection named Acme was saved in ws.
        val saved = requireNotNull(workspaceConnections.findByWorkspaceIdAndName(ws.toLong(), "Acme")).id
        val checked = ada.graphql("mutation(\$c: ID!) { checkConnection(id: \$c) { status message } }", mapOf("c" to saved)).path("checkConnection")
        assertEquals(listOf("CONNECTED", "Acme answered 200"), listOf(checked.path("status").asString(), checked.path("message").asString()))
    }

    /** What [tool] answered when an agent holding it in workspace [ws] was asked in a chat to call it with [arguments]. */
    private fun called(ada: Caller, ws: String, tool: String, arguments: String): String {
        // The same provider and model setup as ModelTestSupport.chatModel, made through Caller.
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        // The agent is created bare. updateAgent then gives it its model and tools.
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Greeter\", type: LLM, systemPrompt: \"Greets.\"}) { id } }", mapOf("w" to ws))
            .path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }",
            mapOf("id" to agent, "in" to mapOf("name" to "Greeter", "modelId" to model, "tools" to listOf(tool))))
        val chat = ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to agent))).path("startChat").path("id").asString()
        // The model is asked in plain words to call [tool] with [arguments].
        val streamed = ada.post("/api/chats/$chat/stream", mapOf("text" to "please call $tool $arguments", "attachmentIds" to emptyList<Long>(), "voice" to false)).body
        // The stream is server-sent events separated by blank lines. Exactly one must be the
        // called event, and its data line is JSON.
        val called = streamed.split("\n\n").single { it.startsWith("event: called") }.lines().first { it.startsWith("data: ") }.removePrefix("data: ")
        // result is itself JSON text, so a string result keeps its quotes.
        return json.readTree(called).path("result").asString()
    }

    @Test
    fun `a plugin's call that a host answers with a rate limit waits the limit out and is made again`() {
        val ada = ada()
        // LIMITED fails on anything but 200, so "fine" can only come from a second request.
        val (status, uploaded) = upload("limited.js", LIMITED)
        assertEquals(200, status, uploaded)
        // Accepting the permissions enables the plugin, as in the first test.
        ada.graphql("mutation(\$p: ID!) { acceptPluginPermissions(id: \$p) { enabled } }", mapOf("p" to json.readTree(uploaded).path("id").asString()))
        // A host that answers its first request with a limit of a second.
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free loopback port.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val first = hits.incrementAndGet() == 1
                // Retry-After of 1 second is sent with the 429 only.
                if (first) exchange.responseHeaders.add("Retry-After", "1")
                val body = (if (first) "wait" else "fine").toByteArray()
                // The length is sent up front, so the body goes out with a fixed length.
                exchange.sendResponseHeaders(if (first) 429 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Limited ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
            assertEquals("\"fine\"", called(ada, ws, "limited_fetch", """{"url": "http://127.0.0.1:${host.address.port}/"}"""))
            // Exactly two requests reached the host: the limited one and one retry.
            assertEquals(2, hits.get())
        } finally {
            // Stopped with no delay, even when the test fails.
            host.stop(0)
        }
    }

    @Test
    fun `a plugin is installed from the marketplace, and one whose file is not the published one is refused`() {
        val ada = ada()
        // Installs the marketplace's current release, 1.0.0.
        val installed = ada.graphql("mutation { installMarketplacePlugin(key: \"acme\") { key version marketplaceVersion enabled } }").path("installMarketplacePlugin")
        assertEquals(listOf("acme", "1.0.0", "1.0.0"), listOf("key", "version", "marketplaceVersion").map { installed.path(it).asString() })
        // An installed plugin starts disabled.
        assertEquals(false, installed.path("enabled").asBoolean())
        // wiki's published digest does not match its file.
        assertEquals("PluginDigestMismatch", ada.graphql("mutation { installMarketplacePlugin(key: \"wiki\") { key } }").path("error").asString())
        // A refused install leaves no plugin behind.
        assertTrue(ada.graphql("{ plugins { key } }").path("plugins").values().none { it.path("key").asString() == "wiki" })
        // A version the marketplace does not offer is refused.
        assertEquals("MarketplaceOfferingUnknown", ada.graphql("mutation { installMarketplacePlugin(key: \"acme\", version: \"9.9\") { key } }").path("error").asString())
    }

    @Test
    fun `the marketplace's recommendations are searched and their icons served from this server`() {
        val ada = ada()
        val page = ada.graphql("{ integrationRecommendations(workspaceId: 1) { configured total items { key icon tooOld claudePrompt } } }").path("integrationRecommendations")
        assertEquals(listOf("acme", "wiki"), page.path("items").values().map { it.path("key").asString() })
        val acme = page.path("items").path(0)
        // Icons are served through this server, with the icon's file name as the v query.
        assertEquals("/api/integrations/acme/icon?v=acme.svg", acme.path("icon").asString())
        // acme asks for server 99.0, so it is marked too old.
        assertTrue(acme.path("tooOld").asString().contains("Orknux 99.0 or newer"), acme.toString())
        // "pages" matches only wiki's summary "Pages", so the search ignores case.
        assertEquals(listOf("wiki"), ada.graphql("{ integrationRecommendations(workspaceId: 1, search: \"pages\") { items { key } } }")
            .path("integrationRecommendations").path("items").values().map { it.path("key").asString() })
        assertEquals(MarketplaceStandIn.ICON, ada.get(acme.path("icon").asString()).body)
        // wiki has no icon file.
        assertEquals(404, ada.get("/api/integrations/wiki/icon").status)
    }

    @Test
    fun `a plugin file is refused for its name, its id, an unknown permission or a parameter it does not declare`() {
        val ada = ada()
        // Only the file name's extension is wrong here.
        assertEquals(400, upload("acme.txt", ACME).first)
        assertTrue(upload("bad.js", ACME.replace("id: \"acme\"", "id: \"9lives\"")).second.contains("cannot be a plugin id"))
        // The answer is JSON, so the quote after "permission" arrives escaped.
        assertTrue(upload("bad.js", ACME.replace("[\"http\"]", "[\"files\"]")).second.contains("permission \\\"files"))
        // A manifest with no id.
        assertTrue(upload("bad.js", "export default class { manifest() { return {} } }").second.contains("names no id"))
        // A Python plugin declares its manifest, parameters and tools as functions.
        val python = "def manifest():\n    return {'id': 'quiet', 'name': 'Quiet'}\n\n" +
            "def parameters():\n    return [{'name': 'greeting', 'type': 'string'}]\n\n" +
            "def tools():\n    return [{'name': 'hush', 'params': [{'name': 'text', 'type': 'string'}]}]\n"
        // The status is not checked; the body must describe the plugin as uploaded.
        val (_, body) = upload("quiet.py", python)
        // enabled is read with toString, so a boolean true gives "true". Unlike ACME, this plugin
        // asks for no permissions and is expected enabled at once.
        assertEquals(listOf("Quiet", "true", "greeting"), json.readTree(body).let { listOf(it.path("name").asString(), it.path("enabled").toString(), it.path("declaredParameters").path(0).path("name").asString()) }, body)
        val set = "mutation(\$p: ID!, \$v: String, \$n: String!) { setPluginParameter(workspaceId: 1, pluginId: \$p, name: \$n, value: \$v) { name } }"
        val quiet = id(ada, "quiet")
        // A name the plugin never declared is refused.
        assertEquals("PluginParameterUnknown", ada.graphql(set, mapOf("p" to quiet, "n" to "colour", "v" to "red")).path("error").asString())
        // A null value for a declared parameter is refused.
        assertEquals("PluginParameterEmpty", ada.graphql(set, mapOf("p" to quiet, "n" to "greeting", "v" to null)).path("error").asString())
    }

    @Test
    fun `a plugin or a server release uploaded by someone not an administrator is forbidden`() {
        // brian signs in but is not an administrator.
        val brian = Caller(port).also { assertEquals(200, it.signIn("brian", "brian-password").status) }
        // Both upload routes refuse him with 403.
        assertEquals(listOf(403, 403), listOf("/api/plugins", "/api/server/releases").map { brian.upload(it, "file", "acme.js", "text/javascript", ACME.toByteArray()).status })
    }

    @Test
    fun `a plugin's functions are kept as its own, configure the diagram sources, are edited but not renamed, are not imported by a tool, and stay while an action calls them`() {
        val ada = ada()
        // Functions are stored as the plugin id and function name joined by an underscore, as
        // github_openFile below.
        val github = "export default class { manifest() { return { id: 'github', name: 'GitHub' }; } " +
            "functions() { return [{ name: 'openFile', params: [{ name: 'path', type: 'string' }], run: (path) => path }, { name: 'star', run: () => 1 }]; } }"
        val (status, uploaded) = upload("github.js", github)
        assertEquals(200, status, uploaded)
        val plugin = json.readTree(uploaded).path("id").asString()
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Sources ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        val code = "https://github.com/acme/shop/blob/main/src/Main.kt#L1-L5"
        val diagram = ada.graphql("mutation(\$w: ID!, \$d: String) { createDiagram(workspaceId: \$w, name: \"Code\", document: \$d) { id } }",
            mapOf("w" to ws, "d" to "{\"nodes\":[{\"id\":\"m\",\"kind\":\"code\",\"label\":\"Main\",\"x\":0,\"y\":0,\"w\":300,\"h\":200,\"source\":\"$code\"}]}")).path("createDiagram").path("id").asString()
        // The code node's source is reported as configured.
        assertEquals(true, ada.graphql("query(\$id: ID!) { diagramSources(diagramId: \$id) { configured } }", mapOf("id" to diagram)).path("diagramSources").path(0).path("configured").asBoolean())
        // The source is read through the plugin's openFile.
        val fetched = ada.graphql("mutation(\$id: ID!, \$s: String!) { fetchDiagramSource(diagramId: \$id, kind: CODE, source: \$s) { body failed } }", mapOf("id" to diagram, "s" to code))
        // openFile returns its argument, so the body is the path the server took from the link,
        // without repository or line range.
        assertEquals("src/Main.kt", fetched.path("fetchDiagramSource").path("body").asString(), fetched.toString())

        val openFile = functions.findByPluginId(plugin.toLong()).single { it.name == "github_openFile" }.id
        // A plugin's function is editable and names its plugin.
        val shown = ada.graphql("query(\$id: ID!) { function(id: \$id) { editable plugin { id name } } }", mapOf("id" to openFile)).path("function")
        assertEquals(listOf("true", plugin, "GitHub"), listOf(shown.path("editable").toString(), shown.path("plugin").path("id").asString(), shown.path("plugin").path("name").asString()))
        val update = "mutation(\$id: ID!, \$in: UpdateFunctionInput!) { updateFunction(id: \$id, input: \$in) { name description } }"
        // Its name is held by the plugin and cannot change.
        assertEquals("FunctionPluginNameHeld", ada.graphql(update, mapOf("id" to openFile, "in" to mapOf("name" to "open"))).path("error").asString())
        // Workspace variables cannot be attached to it.
        assertEquals("FunctionPluginNeedsNoWorkspace", ada.graphql(update, mapOf("id" to openFile, "in" to mapOf("externalVariableIds" to listOf(1)))).path("error").asString())
        // Its description can be edited.
        assertEquals("Opens a file", ada.graphql(update, mapOf("id" to openFile, "in" to mapOf("description" to "Opens a file"))).path("updateFunction").path("description").asString())
        // A tool is refused an import of it, as a function is.
        val tool = mapOf("workspaceId" to ws, "name" to "open", "typescript" to "//", "source" to "export default function main() { return openFile('a') }",
            "imports" to listOf(mapOf("functionId" to openFile, "name" to "openFile")))
        assertEquals("ImportNotEditable", ada.graphql("mutation(\$in: CreateToolInput!) { createTool(input: \$in) { id } }", mapOf("in" to tool)).path("error").asString())

        // From here an action calls openFile.
        ada.graphql("mutation(\$in: CreateActionInput!) { createAction(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Open", "subtype" to "FUNCTION", "functionId" to openFile)))
        // Uploading the plugin again without openFile is refused while the action uses it.
        val (refused, said) = upload("github.js", github.replace("{ name: 'openFile', params: [{ name: 'path', type: 'string' }], run: (path) => path }, ", ""))
        assertEquals(400, refused)
        assertTrue(said.contains("no longer declares \\\"github_openFile"), said)
        // Deleting the plugin is refused while it is in use.
        assertEquals("PluginInUse", ada.graphql("mutation(\$p: ID!) { deletePlugin(id: \$p) }", mapOf("p" to plugin)).path("error").asString())
    }

    @Test
    fun `a plugin's objects are kept as its own and shown in it and among a workspace's, and one a function points at stays`() {
        val ada = ada()
        val user = ", { name: 'User', properties: [{ name: 'login', kind: 'string' }] }"
        // The plugin is a plain object, not a class. File's owner refers to User by name.
        val shapes = "export default { manifest: { id: 'shapes' }, objects: [{ name: 'File', properties: [{ name: 'owner', kind: 'object', of: 'User' }] }$user] }"
        val (status, uploaded) = upload("shapes.js", shapes)
        assertEquals(200, status, uploaded)
        val plugin = json.readTree(uploaded).path("id").asString()
        val shown = ada.graphql("query(\$p: ID!) { plugin(id: \$p) { objects { name properties { name kind of } } } }", mapOf("p" to plugin)).path("plugin").path("objects")
        // A property of kind object names the object it holds in of.
        assertEquals("owner object User", shown.values().first { it.path("name").asString() == "File" }.path("properties").path(0).let { p -> listOf("name", "kind", "of").joinToString(" ") { p.path(it).asString() } })

        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Shapes ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        // A workspace made after the upload already lists the plugin's objects.
        val listed = ada.graphql("query(\$w: ID!) { workspaceObjects(workspaceId: \$w) { name pluginId } }", mapOf("w" to ws)).path("workspaceObjects")
        assertEquals(listOf("File $plugin", "User $plugin"), listed.values().map { "${it.path("name").asString()} ${it.path("pluginId").asString()}" })
        // The function returns a User, which ties User to it.
        ada.graphql("mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "whoami",
            "language" to "TYPESCRIPT", "typescript" to "//", "source" to "export default function main() { return {} }", "returnType" to "OBJECT",
            "returnObjectId" to objects.findByPluginId(plugin.toLong()).single { it.name == "User" }.id)))
        // Dropping User from the plugin is refused while whoami returns it.
        val (refused, said) = upload("shapes.js", shapes.replace(user, ""))
        assertEquals(400, refused)
        assertTrue(said.contains("no longer exports \\\"User\\\", but whoami"), said)
    }

    @Test
    fun `a plugin's export folds its edited function in, which uploaded again runs the edit, and is refused where no default export is found`() {
        val ada = ada()
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Export ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        val edit = "mutation(\$id: ID!, \$in: UpdateFunctionInput!) { updateFunction(id: \$id, input: \$in) { name } }"
        val run = "mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { returned error } }"
        // Falls back to the whole answer when nothing was returned, so a failure shows its error.
        fun ran(function: Long?) = ada.graphql(run, mapOf("in" to mapOf("workspaceId" to ws, "functionId" to function, "arguments" to listOf(mapOf("name" to "text", "json" to "\"hi\""))))).let {
            it.path("runFunction").path("returned").asString().ifEmpty { it.toString() }
        }
        /**
         * Uploads [source], edits its one function's description (which keeps its run, in the export too) and then its code
         * and gives the function and the plugin's export.
         */
        fun edited(source: String): Pair<Long?, Caller.Answer> {
            val plugin = json.readTree(upload("echo.js", source).second).path("id").asString()
            val row = functions.findByPluginId(plugin.toLong()).single().id
            ada.graphql(edit, mapOf("id" to row, "in" to mapOf("description" to "Says it")))
            // After a description edit, the export is still the source exactly as uploaded.
            assertEquals(source, ada.get("/api/plugins/$plugin/export").body)
            // The plugin's own run still answers.
            assertEquals("\"said hi\"", ran(row))
            ada.graphql(edit, mapOf("id" to row, "in" to mapOf("typescript" to "//", "source" to "export default function main(text) { return 'edited ' + text }")))
            return row to ada.get("/api/plugins/$plugin/export")
        }
        val say = "{ name: 'say', params: [{ name: 'text', type: 'string' }], run: (text) => 'said ' + text }"
        // The same plugin, once as a class and once as a plain object.
        for (source in listOf("export default class { manifest() { return { id: 'echo' }; } functions() { return [$say]; } }",
            "export default { manifest: { id: 'plain' }, functions: [$say] }")) {
            val (function, exported) = edited(source)
            // The edit runs where it was made, and where its export is installed.
            assertEquals("\"edited hi\"", ran(function))
            // The export is uploaded again under the same file name and with the same plugin id
            // inside.
            val (status, installed) = upload("echo.js", exported.body)
            assertEquals(200, status, exported.body)
            // What an export installed is exported again as it was.
            assertEquals(exported.body, ada.get("/api/plugins/${json.readTree(installed).path("id").asString()}/export").body)
            // The function id from before the upload still runs the edit.
            assertEquals("\"edited hi\"", ran(function))
        }
        // A default export made through export { ... as default } gives the fold nothing to work
        // on. The description edit inside edited still exports unchanged.
        val (_, refused) = edited("class Named { manifest() { return { id: 'named' }; } functions() { return [$say]; } }\nexport { Named as default };")
        assertEquals(400, refused.status)
        assertTrue(refused.json.path("error").asString().contains("could not be found to fold"), refused.body)
    }

    @Test
    fun `a plugin that came as a zip exports as a zip that installs again with its libraries, manifest, icon and edits`() {
        val ada = ada()
        val entries = mapOf(
            "index.js" to "export default { manifest: { id: 'dbl' }, functions: [{ name: 'dbl', params: [{ name: 'n', type: 'number' }], run: (n) => twice.twice(n) }] }",
            "lib/twice.js" to "export default { twice: (n) => n * 2 }",
            "manifest.json" to "{\"name\": \"Doubler\", \"version\": \"0.9.1\", \"author\": \"Ada\"}",
            "icon.svg" to "<svg xmlns=\"http://www.w3.org/2000/svg\"/>",
        )
        // use closes the zip before toByteArray, so its central directory is written. putNextEntry
        // ends the previous entry.
        val bundle = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) } }
        }.toByteArray()
        val plugin = ada.upload("/api/plugins", "file", "dbl.zip", "application/zip", bundle).json.path("id").asString()
        // The edit adds 1 to the library's result.
        ada.graphql("mutation(\$id: ID!, \$in: UpdateFunctionInput!) { updateFunction(id: \$id, input: \$in) { name } }", mapOf("id" to functions.findByPluginId(plugin.toLong()).single().id,
            "in" to mapOf("typescript" to "//", "source" to "export default function main(n) { return twice.twice(n) + 1 }")))
        // Fetched as bytes, since the export is a zip.
        val exported = signedIn().send(HttpRequest.newBuilder(URI("http://localhost:$port/api/plugins/$plugin/export")).build(), HttpResponse.BodyHandlers.ofByteArray()).body()
        // The original is deleted, so the export installs as a new plugin.
        assertEquals(true, ada.graphql("mutation(\$p: ID!) { deletePlugin(id: \$p) }", mapOf("p" to plugin)).path("deletePlugin").asBoolean())

        val installed = ada.upload("/api/plugins", "file", "dbl.zip", "application/zip", exported).json
        val shown = ada.graphql("query(\$p: ID!) { plugin(id: \$p) { name version author libraries icon } }", mapOf("p" to installed.path("id").asString())).path("plugin")
        // libraries is an array and is compared as JSON text; the other fields are compared as
        // strings.
        assertEquals(listOf("Doubler", "0.9.1", "Ada", "[\"lib/twice.js\"]", entries["icon.svg"]), listOf("name", "version", "author", "libraries", "icon").map { shown.path(it).let { v -> if (v.isArray) v.toString() else v.asString() } }, installed.toString())
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Zip ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        val answer = ada.graphql("mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { returned error } }", mapOf("in" to mapOf("workspaceId" to ws,
            "functionId" to functions.findByPluginId(installed.path("id").asLong()).single().id, "arguments" to listOf(mapOf("name" to "n", "json" to "21")))))
        // 21 doubled by the library, plus the edit's 1, gives 43. So both the library and the edit
        // came through the export.
        assertEquals("43", answer.path("runFunction").path("returned").asString(), answer.toString())
    }

    companion object {
        /** A plugin: a tool greeting by its workspace's `greeting`, and a connection type checked by calling its address (so it asks for `http`). */
        val ACME = """
            export default class {
              manifest() { return { id: "acme", name: "Acme", apiVersion: 1, version: "1.0.0" }; }
              permissions() { return ["http"]; }
              parameters() { return [{ name: "greeting", type: "string", required: true }]; }
              functions() {
                return [{ name: "greet", params: [{ name: "name", type: "string" }], run: (name) => orknux.context.settings.greeting + ", " + name + "!" }];
              }
              tools() { return [{ name: "greet", description: "Greets someone by name", params: [{ name: "name", type: "string" }] }]; }
              connectionTypes() {
                return [{ name: "service", label: "Acme service", check: (c) => {
                  const answer = orknux.http.get(c.url);
                  return answer.error ? { ok: false, message: answer.error } : { ok: answer.status === 200, message: c.name + " answered " + answer.status };
                } }];
              }
            }
        """.trimIndent()

        /** A plugin whose tool fetches an address, failing on anything but 200. */
        val LIMITED = """
            export default class {
              manifest() { return { id: "limited", name: "Limited", apiVersion: 1, version: "1.0.0" }; }
              permissions() { return ["http"]; }
              functions() {
                return [{ name: "fetch", params: [{ name: "url", type: "string" }], run: (url) => {
                  const answer = orknux.http.get(url);
                  if (answer.status !== 200) throw new Error("answered " + answer.status);
                  return answer.body;
                } }];
              }
              tools() { return [{ name: "fetch", description: "Fetches an address", params: [{ name: "url", type: "string" }] }]; }
            }
        """.trimIndent()

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // A data folder of this class's own.
            val data = Files.createTempDirectory("orknux-plugins")
            registry.add("ORKNUX_DATA") { data.toString() }
            // Reading endpoint starts the marketplace server and fills its folder before the
            // application starts.
            registry.add("orknux.marketplace.url") { MarketplaceStandIn.endpoint }
            StandInDirectory.register(registry)
        }
    }
}

package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Boxes as an administrator sets them up and an agent works in them, in a chat on the model stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BoxTest {

    @LocalServerPort var port = 0

    private val json = JsonMapper.builder().build()

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /** A workspace with a model and an agent that holds the box labels [labels]; the agent's chat (id, session). */
    private fun chat(ada: Caller, labels: List<String>): Pair<String, String> {
        // Set before every chat so commands in the local box run under root; the pwd check relies
        // on this.
        ada.graphql("mutation(\$l: String) { setLocalBoxLocation(location: \$l) { localBoxLocation } }", mapOf("l" to root.toString()))
        // The time suffix keeps workspace names unique across tests sharing one context.
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Boxes ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = ada.graphql("mutation(\$w: ID!, \$l: [String!]) { createAgent(input: {workspaceId: \$w, name: \"Boxer\", type: LLM, systemPrompt: \"Works in boxes.\", boxLabels: \$l}) { id } }",
            mapOf("w" to ws, "l" to labels)).path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$m: ID!) { updateAgent(id: \$id, input: {name: \"Boxer\", modelId: \$m}) { id } }", mapOf("id" to agent, "m" to model))
        val chat = ada.graphql("mutation(\$w: ID!, \$a: ID!) { startChat(input: {workspaceId: \$w, agentId: \$a}) { id llmSessionId } }", mapOf("w" to ws, "a" to agent))
            .path("startChat")
        return chat.path("id").asString() to chat.path("llmSessionId").asString()
    }

    /** Asks the agent to call [tool] with [arguments]; what the tool answered. */
    private fun call(ada: Caller, chat: String, tool: String, arguments: Map<String, Any?> = emptyMap()): JsonNode {
        // The message text carries the tool name and its arguments as JSON, for example
        // "orkbox_open {}".
        val body = ada.post("/api/chats/$chat/stream", mapOf("text" to "$tool ${json.writeValueAsString(arguments)}")).body
        // The stream is server-sent events separated by blank lines; the first "called" event
        // holds the tool's answer.
        val called = body.split("\n\n").firstOrNull { it.startsWith("event: called") } ?: error("$tool was not called: $body")
        // The data line is JSON whose "result" field is itself a JSON string, so it is parsed
        // twice.
        return json.readTree(json.readTree(called.lines().first { it.startsWith("data: ") }.removePrefix("data: ")).path("result").asString())
    }

    @Test
    fun `the local box's settings are read and changed, and the box, its sessions and labels are listed`() {
        val ada = ada()
        assertEquals(4, ada.graphql("mutation { setLocalBoxMaxSessions(count: 4) { localBoxMaxSessions } }").path("setLocalBoxMaxSessions").path("localBoxMaxSessions").asInt())
        assertEquals("LocalBoxMaxSessionsOutOfRange", ada.graphql("mutation { setLocalBoxMaxSessions(count: 0) { localBoxMaxSessions } }").path("error").asString())
        // The test expects the Docker runtime to report DOWN with a detail naming Docker here,
        // then switches back so the box reads UP below.
        ada.graphql("mutation { setLocalBoxRuntime(runtime: \"docker\") { localBoxRuntime } }")
        val docker = ada.graphql("{ boxes { id health { status detail } } }").path("boxes").values().single { it.path("id").asString() == "local" }
        assertEquals("DOWN", docker.path("health").path("status").asString())
        assertTrue(docker.path("health").path("detail").asString().contains("Docker"))
        assertEquals("local", ada.graphql("mutation { setLocalBoxRuntime(runtime: \"local\") { localBoxRuntime } }").path("setLocalBoxRuntime").path("localBoxRuntime").asString())

        val seen = ada.graphql("{ installationSettings { localBoxEnabled localBoxRuntime localBoxMaxSessions } boxes { id kind label health { status } capacity { max free } } boxLabels " +
            "boxInfo(id: \"local\") { defaultRuntime maxSessions runtimes { name available } } boxSessions(id: \"local\") { id } }")
        assertEquals("local", seen.path("installationSettings").path("localBoxRuntime").asString())
        val box = seen.path("boxes").values().single { it.path("id").asString() == "local" }
        // Capacity max is 4 from the setting made above.
        assertEquals(listOf("local", "LOCAL", "UP", "4"), listOf(box.path("id").asString(), box.path("kind").asString(), box.path("health").path("status").asString(), box.path("capacity").path("max").asString()))
        assertTrue("local" in seen.path("boxLabels").values().map { it.asString() })
        assertEquals(4, seen.path("boxInfo").path("maxSessions").asInt())
        assertEquals(true, seen.path("boxInfo").path("runtimes").single().path("available").asBoolean())
        assertTrue(seen.path("boxSessions").isArray)
    }

    @Test
    fun `an agent opens a session in the local box, runs, writes, edits, searches, moves, archives, signals, exposes and closes`() {
        val ada = ada()
        val (chat, session) = chat(ada, listOf("local"))
        val opened = call(ada, chat, "orkbox_open")
        assertEquals("ready", opened.path("status").asString())
        val id = opened.path("session").asLong()
        // Adds the session id to each call, so s("path" to "x") gives {session: id, path: x}.
        fun s(vararg more: Pair<String, Any?>) = mapOf("session" to id) + more

        val ran = call(ada, chat, "orkbox_exec", s("command" to "echo hello; pwd"))
        assertEquals(0, ran.path("exitCode").asInt())
        // Output is "hello" then the working directory, which starts with root.
        assertTrue(ran.path("stdout").asString().startsWith("hello\n$root"))

        call(ada, chat, "orkbox_write", s("path" to "src/a.txt", "content" to "one\ntwo\n"))
        assertEquals(1, call(ada, chat, "orkbox_edit", s("path" to "src/a.txt", "edits" to listOf(mapOf("old_text" to "two", "new_text" to "TWO")))).path("replacements").asInt())
        // Undo restores the original text and redo applies the edit again, so the search finds
        // "TWO".
        call(ada, chat, "orkbox_undo", s())
        assertEquals("one\ntwo\n", call(ada, chat, "orkbox_read", s("path" to "src/a.txt")).path("content").asString())
        call(ada, chat, "orkbox_redo", s())
        assertEquals("src/a.txt", call(ada, chat, "orkbox_search", s("pattern" to "TWO")).path("matches").single().path("path").asString())
        assertTrue(call(ada, chat, "orkbox_move", s("from" to "src/a.txt", "to" to "b.txt")).path("moved").asBoolean())

        // The export is a gzip archive kept under the key, and importing it under "copy" puts
        // b.txt at copy/b.txt with the edited text.
        assertEquals("application/gzip", call(ada, chat, "orkbox_export", s("key" to "all.tgz")).path("contentType").asString())
        call(ada, chat, "orkbox_import", s("key" to "all.tgz", "path" to "copy"))
        assertEquals("one\nTWO\n", call(ada, chat, "orkbox_read", s("path" to "copy/b.txt")).path("content").asString())

        // With wait false the call returns while the command runs; the kill is then awaited for up
        // to 5 seconds.
        val long = call(ada, chat, "orkbox_exec", s("command" to "sleep 300", "wait" to false))
        assertEquals("running", long.path("status").asString())
        call(ada, chat, "orkbox_signal", s("execution" to long.path("execution").asString(), "signal" to "KILL"))
        assertEquals("killed", call(ada, chat, "orkbox_execution", s("execution" to long.path("execution").asString(), "wait_seconds" to 5)).path("status").asString())

        // A real listening socket lets the exposed port report alive; it is closed once checked.
        val listening = ServerSocket(0)
        // Exposing stays pending until the session's "box.port" request is answered with "allow",
        // which makes it ENABLED.
        assertEquals("pending", call(ada, chat, "orkbox_expose", s("port" to listening.localPort, "why" to "a page")).path("state").asString())
        val request = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id kind } }", mapOf("s" to session)).path("sessionRequests").single()
        assertEquals("box.port", request.path("kind").asString())
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"allow\") { id } }", mapOf("id" to request.path("id").asString()))
        val exposed = ada.graphql("query(\$s: ID!) { sessionBoxPorts(sessionId: \$s) { state url alive } }", mapOf("s" to session)).path("sessionBoxPorts").single()
        assertEquals(listOf("ENABLED", "http://localhost:${listening.localPort}/", "true"), listOf(exposed.path("state").asString(), exposed.path("url").asString(), exposed.path("alive").asString()))
        listening.close()

        assertEquals("stopped", call(ada, chat, "orkbox_close", s()).path("status").asString())
        // After closing, commands on the session return an error.
        assertTrue(call(ada, chat, "orkbox_exec", s("command" to "true")).path("error").asString().isNotEmpty())
    }

    @Test
    fun `an administrator reads a box session's log and a command's output`() {
        val ada = ada()
        val (chat, session) = chat(ada, listOf("local"))
        val id = call(ada, chat, "orkbox_open").path("session").asLong()
        // The pause keeps stdout before stderr, so the combined output reads "out\nerr\n" in that
        // order.
        val execution = call(ada, chat, "orkbox_exec", mapOf("session" to id, "command" to "printf 'out\\n'; sleep 0.2; printf 'err\\n' >&2")).path("execution").asString()

        val boxes = ada.graphql("query(\$s: ID!) { sessionBoxes(sessionId: \$s) { id boxName status active } }", mapOf("s" to session)).path("sessionBoxes").single()
        assertEquals(listOf("local", "ready", "true"), listOf(boxes.path("boxName").asString(), boxes.path("status").asString(), boxes.path("active").asString()))
        val log = ada.graphql("query(\$s: ID!, \$b: ID!) { sessionBoxLog(sessionId: \$s, sessionBoxId: \$b, after: 0) { nextSeq available events { type data } } }",
            mapOf("s" to session, "b" to id)).path("sessionBoxLog")
        // Exactly three events in this order; the third, the finished one, names the execution.
        assertEquals(listOf("session.created", "execution.started", "execution.finished"), log.path("events").values().map { it.path("type").asString() })
        assertTrue(log.path("events").path(2).path("data").asString().contains(execution))
        val output = ada.graphql("query(\$s: ID!, \$b: ID!, \$e: String!) { sessionBoxOutput(sessionId: \$s, sessionBoxId: \$b, executionId: \$e) { text done available } }",
            mapOf("s" to session, "b" to id, "e" to execution)).path("sessionBoxOutput")
        assertEquals("out\nerr\n", output.path("text").asString())
        assertTrue(output.path("done").asBoolean())

        call(ada, chat, "orkbox_close", mapOf("session" to id))
        val kept = ada.graphql("query(\$s: ID!, \$b: ID!, \$e: String!) { sessionBoxOutput(sessionId: \$s, sessionBoxId: \$b, executionId: \$e) { text } }",
            mapOf("s" to session, "b" to id, "e" to execution)).path("sessionBoxOutput")
        // Output stays readable after the session is closed.
        assertEquals("out\nerr\n", kept.path("text").asString(), "the output of a closed session is the one kept")
    }

    @Test
    fun `a remote box node is registered, tested and used by an agent, and a wrong token is refused`() {
        val ada = ada()
        val node = BoxNode.address
        // A wrong token must fail the connection test.
        assertFalse(ada.graphql("mutation(\$a: String!) { testBoxConnection(address: \$a, token: \"wrong\") { ok message } }", mapOf("a" to node))
            .path("testBoxConnection").path("ok").asBoolean())
        assertEquals("stand-in", ada.graphql("mutation(\$a: String!) { testBoxConnection(address: \$a, token: \"${BoxNode.TOKEN}\") { ok version } }", mapOf("a" to node))
            .path("testBoxConnection").path("version").asString())
        val box = ada.graphql("mutation(\$a: String!) { createBox(input: {name: \"node-a\", label: \"remote\", address: \$a, token: \"${BoxNode.TOKEN}\"}) { id health { status } } }",
            mapOf("a" to node)).path("createBox")
        assertEquals("UP", box.path("health").path("status").asString())

        val (chat, _) = chat(ada, listOf("remote"))
        val id = call(ada, chat, "orkbox_open", mapOf("box" to "node-a")).path("session").asLong()
        assertEquals("remote\n", call(ada, chat, "orkbox_exec", mapOf("session" to id, "command" to "echo remote")).path("stdout").asString())
        call(ada, chat, "orkbox_write", mapOf("session" to id, "path" to "r.txt", "content" to "x"))
        val sessions = ada.graphql("query(\$b: ID!) { boxSessions(id: \$b) { status agentName } }", mapOf("b" to box.path("id").asString())).path("boxSessions")
        assertEquals("Boxer", sessions.values().single { it.path("agentName").asString() == "Boxer" }.path("agentName").asString())

        // Changing the stored token makes later calls on the open session fail with
        // "unauthorized", so the token is used on each call.
        ada.graphql("mutation(\$b: ID!) { updateBox(id: \$b, input: {name: \"node-a\", label: \"remote\", token: \"wrong\"}) { id } }", mapOf("b" to box.path("id").asString()))
        assertEquals("unauthorized", call(ada, chat, "orkbox_read", mapOf("session" to id, "path" to "r.txt")).path("code").asString())
    }

    /** The remote box node stand-in (stubs/box-node), started once on a free port over the test's own classes. */
    private object BoxNode {
        const val TOKEN = "node-token"

        val address: String by lazy {
            // The port is found by binding and releasing it, so another process could take it
            // before the node starts.
            val port = ServerSocket(0).use { it.localPort }
            val source = Path.of("..", "stubs", "box-node", "BoxNode.java").toAbsolutePath().normalize()
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // Launches the single Java source file directly, on the test classpath; its output is
            // discarded.
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), source.toString(), "--port", port.toString(),
                "--token", TOKEN, "--root", Files.createTempDirectory("box-node").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // Ends the node when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // At most 240 tries × 250 ms = 60 seconds, and a node that has exited fails at once
            // instead of waiting out the tries.
            repeat(240) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy "http://127.0.0.1:$port"
                check(process.isAlive) { "The box node stand-in did not start" }
                Thread.sleep(250)
            }
            error("The box node stand-in did not answer on $port")
        }
    }

    companion object {
        /**
         * Created once and shared by every test in the class.
         */
        private val root: Path = Files.createTempDirectory("orknux-boxes")

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-boxes-data")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

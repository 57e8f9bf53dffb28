package io.telrarel.orknux.server.device

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.command.CommandRunner
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The person's devices as their clients reach them: a client long-polls `/api/{kind}/next` and answers
 * on `/api/{kind}/answer`, and an agent's device tools in a chat go through them; Claude Code answers
 * chats and page questions; an administrator runs commands on the server's host.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DeviceTest {

    @LocalServerPort var port = 0

    /**
     * Used below to find a finished run's files on disk.
     */
    @Autowired lateinit var runner: CommandRunner

    private val json = JsonMapper.builder().build()

    /**
     * Test users sign in with their username followed by "-password".
     */
    private fun signedIn(username: String) = Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    /** A workspace with a model, an agent granted [tools], and the agent's chat opened in [openedIn]; the chat. */
    private fun chat(ada: Caller, tools: List<String>, openedIn: String = "WEB"): JsonNode {
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Devices ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }",
            mapOf("w" to ws)).path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }",
            mapOf("id" to agent, "in" to mapOf("name" to "Helper", "modelId" to model, "tools" to tools)))
        return ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id workspaceId } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to openedIn, "agentId" to agent))).path("startChat")
    }

    /** What the tools called in a turn answered. */
    private fun called(caller: Caller, chat: JsonNode, text: String): List<String> =
        caller.post("/api/chats/${chat.path("id").asString()}/stream", mapOf("text" to text)).body.split("\n\n")
            .filter { it.startsWith("event: called") }
            .map { json.readTree(it.lines().first { line -> line.startsWith("data: ") }.removePrefix("data: ")).path("result").asString() }

    /** A client of [kind] polling for [caller], answering each command with what [answer] makes of it, until interrupted. */
    private fun device(caller: Caller, kind: String, client: String, instance: String = "", answer: (JsonNode) -> Map<String, Any?>?): Thread =
        Thread.ofVirtual().start {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Spaces in the client name become "+" for the query string; version 2.0 and
                    // the instance come back through clientUses.
                    val next = caller.get("/api/$kind/next?client=${client.replace(" ", "+")}&version=2.0&instance=$instance")
                    // A poll that ends without a command (non-200) is simply repeated.
                    if (next.status != 200) continue
                    // A null answer means the handler has already replied some other way, so
                    // nothing is posted to /answer.
                    val said = answer(next.json) ?: continue
                    // The answer is matched to the waiting call by the command's id, with the
                    // handler's result or error merged in.
                    caller.post("/api/$kind/answer", mapOf("id" to next.json.path("id").asString()) + said)
                }
            } catch (stopped: InterruptedException) {
                // the test is over
            }
        }

    /** Waits for the client of [kind] to be listed connected. */
    private fun connected(caller: Caller, kind: String) {
        // Tries 50 times, 100 ms apart, so it gives up after about 5 seconds.
        repeat(50) {
            val devices = caller.graphql("{ myDevices { browser { connected } desktop { connected } claudeCode { connected } } }").path("myDevices")
            if (devices.path(kind).path("connected").asBoolean()) return
            Thread.sleep(100)
        }
        error("$kind never connected")
    }

    @Test
    fun `a command the agent runs in a chat opened in the shell reaches the shell's device loop, and its output goes back`() {
        val ada = signedIn("ada")
        val chat = chat(ada, emptyList(), openedIn = "SHELL")
        val run = "terminal_run {\"command\": \"ls -a\", \"dangerous\": false, \"reason\": \"look\"}"
        // Before any shell polls, the run is answered with a refusal; single() also checks the
        // turn made exactly one tool call.
        assertTrue(called(ada, chat, run).single().contains("No terminal is connected"))

        // Same person on a separate session, so the chat's requests and the device's long poll run
        // independently.
        val shell = device(signedIn("ada"), "terminal", "Orknux Shell", "shell-1") { command ->
            assertEquals("run", command.path("action").asString())
            val line = command.path("arguments").path("command").asString()
            // A command marked dangerous is declined by the device, and that error is what the
            // agent gets back.
            if (command.path("arguments").path("dangerous").asBoolean()) mapOf("error" to "Not run: the person declined it.")
            else mapOf("result" to mapOf("exitCode" to 0, "stdout" to "ran $line", "stderr" to ""))
        }
        try {
            // myDevices lists no terminal, so this fixed wait stands in for connected() and gives
            // the loop time to start polling.
            Thread.sleep(300)
            assertTrue(called(ada, chat, run).single().contains("\"stdout\":\"ran ls -a\""))
            assertTrue(called(ada, chat, "terminal_run {\"command\": \"rm x\", \"dangerous\": true}").single().contains("the person declined it"))
            // An answer whose id no call is waiting on gets 404.
            assertEquals(404, ada.post("/api/terminal/answer", mapOf("id" to "nobody-waits", "result" to emptyMap<String, Any>())).status)
            val use = ada.graphql("{ clientUses { kind client name version connected } }").path("clientUses").values().single { it.path("kind").asString() == "SHELL" }
            // The use records the client name, the instance as its name, and the version sent with
            // each poll.
            assertEquals(listOf("Orknux Shell", "shell-1", "2.0", "true"), listOf("client", "name", "version", "connected").map { use.path(it).asString() })
        } finally {
            shell.interrupt()
        }
    }

    @Test
    fun `browser tools reach the person's browser, a screenshot is kept by its key, and myDevices shows it connected`() {
        val ada = signedIn("ada")
        val chat = chat(ada, listOf("browser_open", "browser_screenshot"))
        val browser = device(signedIn("ada"), "browser", "Chrome") { command ->
            val arguments = command.path("arguments")
            when (command.path("action").asString()) {
                "open" -> mapOf("result" to mapOf("tab" to 1, "url" to arguments.path("url").asString(), "title" to "Opened"))
                "screenshot" -> mapOf("result" to mapOf("tab" to 1, "data" to Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), "mimeType" to "image/png"))
                else -> mapOf("error" to "unknown")
            }
        }
        try {
            connected(ada, "browser")
            assertEquals("Chrome", ada.graphql("{ myDevices { browser { client } } }").path("myDevices").path("browser").path("client").asString())
            assertTrue(called(ada, chat, "browser_open {\"url\": \"https://example.org/\"}").single().contains("\"url\":\"https://example.org/\""))
            val shot = json.readTree(called(ada, chat, "browser_screenshot {}").single())
            // A screenshot is kept and the tool result carries its contentKey instead of the
            // picture data.
            assertTrue(shot.path("contentKey").asString().startsWith("picture.browser"))
            assertTrue(shot.path("data").isMissingNode)
            // An argument the tool does not take is refused before it reaches the browser; the
            // quotes show escaped because the result is JSON text.
            assertTrue(called(ada, chat, "browser_open {\"address\": \"x\"}").single().contains("it does not take \\\"address\\\""))
        } finally {
            browser.interrupt()
        }
    }

    @Test
    fun `desktop tools are refused with no computer connected, then go to the named computer`() {
        val ada = signedIn("ada")
        val chat = chat(ada, listOf("desktop_windows"))
        assertTrue(called(ada, chat, "desktop_windows {}").single().contains("No computer is connected"))
        // This computer's client is "Linux" and its instance is "lab".
        val desktop = device(signedIn("ada"), "desktop", "Linux", "lab") { mapOf("result" to mapOf("windows" to listOf(mapOf("window" to 7, "title" to "Notes")))) }
        try {
            connected(ada, "desktop")
            val windows = json.readTree(called(ada, chat, "desktop_windows {}").single())
            assertEquals(listOf("lab", "Linux", "Notes"), listOf(windows.path("computer").asString(), windows.path("system").asString(), windows.path("windows").path(0).path("title").asString()))
            // Asking by client name still finds the computer named "lab".
            assertEquals("lab", json.readTree(called(ada, chat, "desktop_windows {\"computer\": \"Linux\"}").single()).path("computer").asString())
            assertEquals("lab", ada.graphql("{ myDevices { computers { name } } }").path("myDevices").path("computers").path(0).path("name").asString())
            // A computer name that matches no connected computer is refused.
            assertTrue(called(ada, chat, "desktop_windows {\"computer\": \"office\"}").single().contains("No computer of the person's is called"))
        } finally {
            desktop.interrupt()
        }
    }

    @Test
    fun `Claude Code answers a chat it is chosen for, a question about a page, and says it is connected`() {
        val ada = signedIn("ada")
        val chat = chat(ada, emptyList())
        val id = chat.path("id").asString()
        assertEquals("CLAUDE_CODE", ada.graphql("mutation(\$id: ID!) { chooseChatClaudeCode(id: \$id) { answeredBy } }", mapOf("id" to id))
            .path("chooseChatClaudeCode").path("answeredBy").asString())
        val claude = signedIn("ada")
        // Holds the chat the permission question came from, so the permission answer can be
        // replied there.
        var asking = ""
        val code = device(claude, "claude", "Claude Code") { command ->
            val arguments = command.path("arguments")
            // Only the first line of the text is matched.
            val said = arguments.path("text").asString().lines().first()
            when {
                command.path("action").asString() == "permission" ->
                    claude.post("/api/claude/replies", mapOf("chat_id" to asking, "text" to "did it: " + arguments.path("behavior").asString()))
                said == "delete it" -> {
                    asking = arguments.path("chat_id").asString()
                    claude.post("/api/claude/permissions", mapOf("request_id" to "abcde", "tool_name" to "Bash", "description" to "rm notes"))
                }
                else -> claude.post("/api/claude/replies", mapOf("chat_id" to arguments.path("chat_id").asString(), "text" to "did: $said"))
            }
            // Every reply here goes through /api/claude/replies or /permissions, so nothing is
            // posted to /answer.
            null
        }
        try {
            connected(ada, "claudeCode")
            assertEquals(true, ada.graphql("{ claudeCodeChat { connected } }").path("claudeCodeChat").path("connected").asBoolean())
            val turn = ada.post("/api/chats/$id/stream", mapOf("text" to "tidy the notes")).body
            assertTrue(turn.contains("did: tidy the notes"))
            assertEquals(listOf("tidy the notes", "did: tidy the notes"),
                ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { content } }", mapOf("id" to id)).path("chatMessages").values().map { it.path("content").asString() })
            val asked = ada.graphql("mutation(\$w: ID!) { askClaudeCode(workspaceId: \$w, label: \"Agents\", path: \"/agents\", messages: [{role: \"user\", content: \"rename it\"}]) { answer } }",
                mapOf("w" to chat.path("workspaceId").asString()))
            assertEquals("did: rename it", asked.path("askClaudeCode").path("answer").asString())
            val ask = "mutation(\$w: ID!, \$q: String!) { askClaudeCode(workspaceId: \$w, messages: [{role: \"user\", content: \$q}]) { answer } }"
            // A permission request shows in the answer with the reply that grants it, "yes abcde".
            assertTrue(ada.graphql(ask, mapOf("w" to chat.path("workspaceId").asString(), "q" to "delete it")).path("askClaudeCode").path("answer").asString().contains("yes abcde"))
            // Sending that reply reaches the client as a permission command with behavior "allow".
            assertTrue(ada.graphql(ask, mapOf("w" to chat.path("workspaceId").asString(), "q" to "yes abcde")).path("askClaudeCode").path("answer").asString().endsWith("did it: allow"))
            // Replies to a chat that does not exist get 404.
            assertEquals(404, ada.post("/api/claude/replies", mapOf("chat_id" to "999999", "text" to "lost")).status)
            // "abcde" is accepted as a request id; "not an id" is refused with 400.
            assertEquals(400, ada.post("/api/claude/permissions", mapOf("request_id" to "not an id")).status)
        } finally {
            code.interrupt()
        }
    }

    @Test
    fun `an administrator switches command runs on, runs a command, reads its output and exit, and stops one`() {
        val ada = signedIn("ada")
        // Command runs are off until an administrator switches them on.
        assertEquals("CommandRunsOff", ada.graphql("mutation { runCommand(command: \"echo hi\", language: \"sh\") { id } }").path("error").asString())
        assertEquals(true, ada.graphql("mutation { setCommandRuns(enabled: true) { enabled } }").path("setCommandRuns").path("enabled").asBoolean())
        val id = ada.graphql("mutation { runCommand(command: \"echo hi; exit 3\", language: \"sh\") { id } }").path("runCommand").path("id").asString()
        var run = ada.graphql("query(\$id: ID!) { commandRun(id: \$id) { state output exitCode } }", mapOf("id" to id)).path("commandRun")
        // return@repeat skips only the rest of one pass, so up to 50 checks 100 ms apart still run
        // once the run has ended.
        repeat(50) {
            if (run.path("state").asString() != "RUNNING") return@repeat
            Thread.sleep(100)
            run = ada.graphql("query(\$id: ID!) { commandRun(id: \$id) { state output exitCode } }", mapOf("id" to id)).path("commandRun")
        }
        // The exit code 3 and the output "hi\n" are both kept.
        assertEquals(listOf("EXITED", "hi\n", "3"), listOf(run.path("state").asString(), run.path("output").asString(), run.path("exitCode").asString()))
        val runs = Path.of(runner.find(id)!!.files.dir).parent
        // The directory holding every run's files must be readable only by its owner.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(runs)), "$runs")
        val long = ada.graphql("mutation { runCommand(command: \"sleep 30\", language: \"bash\") { id } }").path("runCommand").path("id").asString()
        ada.graphql("mutation(\$id: ID!) { stopCommandRun(id: \$id) { state } }", mapOf("id" to long))
        // A fixed wait for the stop to take effect before reading the state.
        Thread.sleep(500)
        assertEquals("STOPPED", ada.graphql("query(\$id: ID!) { commandRun(id: \$id) { state } }", mapOf("id" to long)).path("commandRun").path("state").asString())
        assertEquals("CommandLanguageUnrunnable", ada.graphql("mutation { runCommand(command: \"dir\", language: \"cobol\") { id } }").path("error").asString())
        // A user who is not an administrator cannot even read a run.
        assertEquals("AdminRequired", signedIn("brian").graphql("query(\$id: ID!) { commandRun(id: \$id) { state } }", mapOf("id" to id)).path("error").asString())
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-devices")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

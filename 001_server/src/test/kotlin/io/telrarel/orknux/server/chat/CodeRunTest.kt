package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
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

/** In a chat, `code_run` runs Python and JavaScript, and an agent's own code tool runs its code, also from a program. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CodeRunTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var tools: AgentToolRepository

    private val json = JsonMapper.builder().build()

    /** What the one tool call of a turn answered. */
    private fun called(ada: Caller, chat: String, text: String): JsonNode {
        val body = ada.post("/api/chats/$chat/stream", mapOf("text" to text, "attachmentIds" to emptyList<Long>(), "voice" to false)).body
        // The stream body is a list of server-sent events split by blank lines. single() fails
        // unless exactly one "called" frame appears, so each prompt must make exactly one tool
        // call.
        val frame = body.split("\n\n").single { it.startsWith("event: called") }
        // Only the frame's first data line is parsed, and its "result" is returned. For code_run
        // that result is itself JSON in a string, which callers parse again.
        return json.readTree(frame.lines().first { it.startsWith("data: ") }.removePrefix("data: ")).path("result")
    }

    @Test
    fun `code_run runs Python and JavaScript, reads and writes the scratchpads, and an agent's code tool runs`() {
        val ada = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Code ${System.nanoTime()}")).path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        ada.graphql("mutation(\$in: CreateToolInput!) { createTool(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "greet",
            "language" to "PYTHON", "source" to "def main(who):\n    return 'Hello ' + who", "params" to listOf(mapOf("name" to "who", "type" to "STRING")))))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Coder\", type: LLM, systemPrompt: \"Codes.\"}) { id } }", mapOf("w" to ws))
            .path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }",
            mapOf("id" to agent, "in" to mapOf("name" to "Coder", "modelId" to model, "tools" to listOf("code_run", "greet"))))
        val chat = ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to agent))).path("startChat").path("id").asString()

        // The tool name is built inside the program, so greet is looked up by name only when the
        // code runs. Printed lines go to "printed" and the return value to "returned".
        val python = json.readTree(called(ada, chat, """please call code_run {"code": "def main():\n    print('asking')\n    return orknux.tools.call('gr' + 'eet', dict(who='ada'))"}""").asString())
        assertEquals("Hello ada", python.path("returned").asString())
        assertEquals(listOf("asking"), python.path("printed").values().map { it.asString() })
        val javascript = json.readTree(called(ada, chat, """please call code_run {"code": "export default function main() { return [1, 2, 3].map(x => x * x) }", "language": "javascript"}""").asString())
        // toString gives compact JSON, so [1, 4, 9] compares as "[1,4,9]".
        assertEquals("[1,4,9]", javascript.path("returned").toString())
        val failed = json.readTree(called(ada, chat, """please call code_run {"code": "def main():\n    return 1 / 0"}""").asString())
        // A raised exception is reported in "error" instead of ending the turn, and the message
        // names the Python exception.
        assertEquals(true, failed.path("error").asString().contains("ZeroDivisionError"), failed.toString())
        // Called directly, greet answers its return value encoded as JSON, hence the quotes.
        assertEquals("\"Hello brian\"", called(ada, chat, """please call greet {"who": "brian"}""").asString())
        val padded = json.readTree(called(ada, chat, """please call code_run {"code": "def main():\n    orknux.scratchpad.write('n.txt', 'one two')\n    return [orknux.scratchpad.text('n.txt'), [p['name'] for p in orknux.scratchpad.list()]]"}""").asString())
        assertEquals("[\"one two\",[\"n.txt\"]]", padded.path("returned").toString(), padded.toString())
        // The file written from Python is read back from JavaScript, so both languages share the
        // chat's scratchpad.
        val read = json.readTree(called(ada, chat, """please call code_run {"code": "export default function main() { return orknux.scratchpad.text('n.txt') }", "language": "javascript"}""").asString())
        assertEquals("one two", read.path("returned").asString(), read.toString())
        // The tool is switched off straight through the repository, not through the API.
        tools.save(tools.findByWorkspaceIdAndName(ws.toLong(), "greet")!!.apply { enabled = false })
        // A new chat, since a session keeps the tools it was first offered.
        val later = ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to agent))).path("startChat").path("id").asString()
        val refused = called(ada, later, """please call code_run {"code": "def main():\n    return orknux.tools.call('gr' + 'eet', dict(who='cy'))"}""").asString()
        // The refusal reaches the program's result, and greet's body never ran, since "Hello cy"
        // is absent.
        assertTrue("You hold no tool called greet" in refused && "Hello cy" !in refused, refused)
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-code-run")
            // Each run gets a fresh data directory, so files from earlier runs never show in
            // scratchpad listings.
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

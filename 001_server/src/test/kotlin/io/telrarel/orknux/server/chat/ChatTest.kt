package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.attachment.InstallationSetting
import io.telrarel.orknux.server.attachment.InstallationSettingRepository
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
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

/** Chats as the shell holds them, over HTTP, answered by agents on the model stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ChatTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var inbox: SessionInbox
    @Autowired lateinit var settings: InstallationSettingRepository

    private val json = JsonMapper.builder().build()

    private fun signedIn(username: String) = Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    /** A workspace with a model and two agents on it, Helper (who may ask Researcher) and Researcher; Helper's chat. */
    private fun chat(ada: Caller, endpoint: String = ModelStandIn.endpoint, maxRounds: Int? = null, toolCap: Int? = null): Pair<String, JsonNode> {
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Chats ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!, \$c: Int) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE, toolCap: \$c}) { id } }",
            mapOf("w" to ws, "e" to endpoint, "c" to toolCap)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        fun agent(name: String, asks: List<String>) = ada.graphql("mutation(\$w: ID!, \$n: String!) { createAgent(input: {workspaceId: \$w, name: \$n, type: LLM, systemPrompt: \"Helps.\"}) { id } }",
            mapOf("w" to ws, "n" to name)).path("createAgent").path("id").asString().also { id ->
            ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }",
                mapOf("id" to id, "in" to mapOf("name" to name, "modelId" to model, "agentIds" to asks, "maxRounds" to maxRounds)))
        }
        val researcher = agent("Researcher", emptyList())
        val helper = agent("Helper", listOf(researcher))
        val chat = ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id workspaceId agentName llmSessionId mode reasoningEfforts } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to helper))).path("startChat")
        return researcher to chat
    }

    /** The frames of a turn's stream, as (event, data). */
    private fun frames(body: String): List<Pair<String, JsonNode>> = body.split("\n\n").filter { it.isNotBlank() }.map { frame ->
        val lines = frame.lines()
        lines.first { it.startsWith("event: ") }.removePrefix("event: ") to json.readTree(lines.first { it.startsWith("data: ") }.removePrefix("data: "))
    }

    private fun send(caller: Caller, chat: String, text: String) = caller.post("/api/chats/$chat/stream", mapOf("text" to text, "attachmentIds" to emptyList<Long>(), "voice" to false))

    private fun said(frames: List<Pair<String, JsonNode>>, event: String) = frames.filter { it.first == event }.map { it.second }

    /** The answer of a turn, put together from its pieces. */
    private fun answer(frames: List<Pair<String, JsonNode>>) = said(frames, "chunk").joinToString("") { it.path("text").asString() }

    @Test
    fun `a turn asks agents no more times than the installation allows`() {
        val ada = signedIn("ada")
        val id = chat(ada).second.path("id").asString()
        settings.save(InstallationSetting("agent.max.subagents").apply { value = "0" })
        try {
            val asked = said(frames(send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"where is Paris\"}").body), "called")
            assertTrue(asked.single().path("result").asString().contains("may ask agents 0 times"))
        } finally {
            settings.deleteById("agent.max.subagents")
        }
    }

    @Test
    fun `a model whose tools do not all fit calls those left out through tool_run`() {
        val ada = signedIn("ada")
        val id = chat(ada, toolCap = 4).second.path("id").asString()
        val run = "tool_run {\"name\": \"ask_agent\", \"arguments\": {\"agent\": \"Researcher\", \"message\": \"where is Paris\"}}"
        val turn = frames(send(ada, id, run).body)
        assertEquals("tool_run", said(turn, "call").single().path("tool").asString())
        assertTrue(said(turn, "called").single().path("result").asString().contains("Paris is where"))
    }

    @Test
    fun `a model whose tools do not all fit finds a tool with tool_find, loads it with tool_load and calls it through tool_run`() {
        val ada = signedIn("ada")
        val id = chat(ada, toolCap = 4).second.path("id").asString()
        fun called(text: String) = said(frames(send(ada, id, text).body), "called").single().path("result").asString()
        val found = called("tool_find {\"searches\": [\"ask_agent\"]}")
        assertTrue(found.contains("- `ask_agent`: ") && found.contains("(load it first)"), found)
        assertTrue(called("tool_load {\"names\": [\"ask_agent\"]}").startsWith("Loaded ask_agent"))
        assertTrue(called("tool_find {\"searches\": [\"ask agent\"]}").contains(Regex("`ask_agent`: [^\n]*\\(loaded\\)")))
        assertTrue(called("tool_run {\"name\": \"ask_agent\", \"arguments\": {\"agent\": \"Researcher\", \"message\": \"where is Paris\"}}").contains("Paris is where"))
    }

    @Test
    fun `a grant accepted between turns keeps the session's list of tools and is told to the model, which calls it through tool_run`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        val session = chat.path("llmSessionId").asString()
        helper(ada, chat, mapOf("mayAskForTools" to true))
        send(ada, id, "tools_request {\"tools\": [\"mcp_status\"], \"why\": \"to see which servers are up\"}")
        val request = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id } }", mapOf("s" to session)).path("sessionRequests").single()
        val woken = CompletableFuture.supplyAsync { ada.get("/api/chats/$id/follow?wait=true").body }
        Thread.sleep(500)
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"accept\") { chosen } }", mapOf("id" to request.path("id").asString()))
        woken.get()
        val notes = ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 50, ascending: true) { content { kind content } } }", mapOf("s" to session))
            .path("llmSessionEvents").path("content").values().filter { it.path("kind").asString() == "NOTE" }.map { it.path("content").asString() }
        assertTrue(notes.any { it.startsWith("These tools are yours now") && it.contains("mcp_status") }, notes.toString())
        val turn = frames(send(ada, id, "tool_run {\"name\": \"mcp_status\", \"arguments\": {}}").body)
        assertEquals("tool_run", said(turn, "call").single().path("tool").asString())
        assertTrue(said(turn, "called").single().path("result").asString().contains("\"servers\""))
    }

    @Test
    fun `a grant accepted while a turn runs is told in that turn, to be called through tool_run`() {
        val ada = signedIn("ada")
        val (researcher, chat) = chat(ada)
        val id = chat.path("id").asString()
        val session = chat.path("llmSessionId").asString()
        helper(ada, chat, mapOf("mayAskForTools" to true))
        // Researcher answers slowly, which keeps the turn running while the person accepts.
        val ws = chat.path("workspaceId").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Slow\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.slowEndpoint)).path("createModelProvider").path("id").asString()
        val slow = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Slow\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to slow))
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to researcher, "in" to mapOf("name" to "Researcher", "modelId" to slow)))
        send(ada, id, "tools_request {\"tools\": [\"mcp_status\"], \"why\": \"to see which servers are up\"}")
        val request = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id } }", mapOf("s" to session)).path("sessionRequests").single()
        val running = CompletableFuture.supplyAsync { send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"${"word ".repeat(20)}\"}") }
        Thread.sleep(1500)
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"accept\") { chosen } }", mapOf("id" to request.path("id").asString()))
        assertTrue(said(frames(running.get().body), "call").any { it.path("tool").asString() == "tool_run" }, "tool_run is offered in that turn")
        val notes = ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 50, ascending: true) { content { kind content } } }", mapOf("s" to session))
            .path("llmSessionEvents").path("content").values().filter { it.path("kind").asString() == "NOTE" }.map { it.path("content").asString() }
        assertTrue(notes.any { it.startsWith("Granted to you during this turn") && it.contains("mcp_status") }, notes.toString())
    }

    @Test
    fun `with chat turned off, a chat is neither started nor spoken in`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val start = "mutation(\$in: StartChatInput!) { startChat(input: \$in) { id } }"
        settings.save(InstallationSetting("chat.enabled").apply { value = "false" })
        try {
            assertEquals("ChatDisabled", ada.graphql(start, mapOf("in" to mapOf("workspaceId" to chat.path("workspaceId").asString(), "openedIn" to "SHELL"))).path("error").asString())
            assertEquals(400, send(ada, chat.path("id").asString(), "hello").status)
        } finally {
            settings.deleteById("chat.enabled")
        }
    }

    @Test
    fun `a chat answers a message, keeps what was said, and refuses an empty message and another's chat`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        assertEquals("Helper", chat.path("agentName").asString())
        assertEquals(listOf("none", "low", "medium", "high"), chat.path("reasoningEfforts").values().map { it.asString() })

        val turn = frames(send(ada, id, "hello there agent").body)
        assertEquals(chat.path("llmSessionId").asString(), said(turn, "session").single().path("id").asString())
        assertTrue(said(turn, "chunk").size > 1, "the answer streams piece by piece")
        assertTrue(answer(turn).endsWith("agent there hello"))
        assertTrue(said(turn, "done").single().path("inputTokens").asLong() > 0)

        val messages = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { role content } }", mapOf("id" to id)).path("chatMessages")
        assertEquals(listOf("user", "assistant"), messages.values().map { it.path("role").asString() })
        assertEquals(listOf(id), ada.graphql("query(\$w: ID!) { chatSessions(workspaceId: \$w) { id } }", mapOf("w" to chat.path("workspaceId").asString()))
            .path("chatSessions").values().map { it.path("id").asString() })

        assertEquals(400, send(ada, id, "  ").status)
        val brian = signedIn("brian")
        assertEquals(404, send(brian, id, "hello").status)
        assertEquals("ChatSessionNotFound", brian.graphql("query(\$id: ID!) { chatMessages(id: \$id) { role } }", mapOf("id" to id)).path("error").asString())
    }

    @Test
    fun `the model calls a tool, its result goes back and is answered, and the session shows the call`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val turn = frames(send(ada, chat.path("id").asString(), "please call session_usage").body)
        assertEquals("session_usage", said(turn, "call").single().path("tool").asString())
        assertTrue(said(turn, "called").single().path("result").asString().contains("inputTokens"))
        assertTrue(answer(turn).startsWith("session_usage answered"))
        val events = ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 20, ascending: true) { content { kind actor } } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("llmSessionEvents").path("content").values().map { it.path("kind").asString() + ":" + it.path("actor").asString() }
        assertEquals(listOf("USER:ada", "TOOL:session_usage", "AGENT:Helper"), events)
    }

    @Test
    fun `a question to the person waits, is answered, and the woken turn goes on where follow shows it`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        val asked = frames(send(ada, id, "ask_person {\"question\": \"Tea or coffee?\", \"options\": [{\"label\": \"Tea\"}, {\"label\": \"Coffee\"}]}").body)
        assertTrue(said(asked, "chunk").isEmpty())
        val request = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id question chosen options { id label } } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("sessionRequests").single()
        assertEquals("Tea or coffee?", request.path("question").asString())

        val follow = CompletableFuture.supplyAsync { frames(ada.get("/api/chats/$id/follow?wait=true").body) }
        Thread.sleep(500)
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"2\") { chosen } }", mapOf("id" to request.path("id").asString()))
        val woken = follow.get()
        assertEquals("following", woken.first().first)
        assertTrue(answer(woken).contains("\"Coffee\""))
        // The inbox's check (switched off here, so the test makes it) must not deliver the answer a second time.
        inbox.wakeDue()
        Thread.sleep(1_000)
        assertEquals(1, agentSaid(ada, chat).size)
    }

    @Test
    fun `an answer given with a wake runs the agent again on its question and note, and a wake past the allowance is refused`() {
        val ada = signedIn("ada")
        val id = chat(ada).second.path("id").asString()
        settings.save(InstallationSetting("agent.sleep.times").apply { value = "1" })
        try {
            val finish = "finish_answer {\"answer\": \"Back soon\", \"wake_after_ms\": 500, \"note\": \"look at the kettle\"}"
            assertEquals("Back soon", answer(frames(send(ada, id, finish).body)))
            val follow = CompletableFuture.supplyAsync { frames(ada.get("/api/chats/$id/follow?wait=true").body) }
            Thread.sleep(1_000)
            inbox.wakeDue()
            // The woken model reads the question again and answers it with a wake again: one more than it may have in a row.
            assertTrue(said(follow.get(), "called").single().path("result").asString().contains("1 times in a row"))
            val woken = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { content } }", mapOf("id" to id)).path("chatMessages").path(2).path("content").asString()
            assertTrue(woken.startsWith(finish) && woken.contains("(wait 1 of 1; 0 left)") && woken.contains("look at the kettle"), woken)
            // A message from the person starts the count again.
            val again = said(frames(send(ada, id, finish.replace("500", "3600000")).body), "called").single().path("result").asString()
            assertTrue(again.contains("\"wait\":1"), again)
        } finally {
            settings.deleteById("agent.sleep.times")
        }
    }

    @Test
    fun `a message said in the turn's last round is answered after it, and the turn's calls are charged to the chat's person`() {
        val ada = signedIn("ada")
        ada.graphql("mutation { setUsageTracking(enabled: true) { enabled } }")
        val chat = chat(ada, ModelStandIn.slowEndpoint, maxRounds = 1).second
        val id = chat.path("id").asString()
        val turn = CompletableFuture.supplyAsync { send(ada, id, "one two three four five six seven eight") }
        Thread.sleep(4L * ModelStandIn.SLOW_PIECE_MILLIS)
        assertTrue(ada.graphql("mutation(\$id: ID!) { postChatMessageDuringTurn(id: \$id, text: \"still there\") }", mapOf("id" to id))
            .path("postChatMessageDuringTurn").asBoolean())
        turn.get()
        val woken = frames(ada.get("/api/chats/$id/follow?wait=true").body)
        assertTrue(answer(woken).endsWith("there still"), answer(woken))
        assertEquals(2, agentSaid(ada, chat).size)

        val report = ada.graphql("query(\$f: UsageReportFilter) { usageReport(filter: \$f) { people rows { personKey source } } }",
            mapOf("f" to mapOf("workspaceId" to chat.path("workspaceId").asString()))).path("usageReport")
        ada.graphql("mutation { setUsageTracking(enabled: false) { enabled } }")
        assertEquals(1, report.path("people").asInt())
        assertEquals(listOf("ada:ORKNUX"), report.path("rows").values().map { it.path("personKey").asString() + ":" + it.path("source").asString() })
    }

    @Test
    fun `a second message sent while a turn runs goes to that turn, whose stream it gets, and stays in the chat before its answer`() {
        val ada = signedIn("ada")
        val id = chat(ada, ModelStandIn.slowEndpoint).second.path("id").asString()
        val turn = CompletableFuture.supplyAsync { frames(send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"one two three four five six seven eight\"}").body) }
        Thread.sleep(4L * ModelStandIn.SLOW_PIECE_MILLIS)
        val second = send(ada, id, "still there")
        assertEquals(200, second.status, second.body)
        assertEquals(said(turn.get(), "turn").single().path("id").asString(), said(frames(second.body), "turn").single().path("id").asString())
        val messages = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { role content } }", mapOf("id" to id)).path("chatMessages").values().map { it.path("role").asString() to it.path("content").asString() }
        assertEquals(listOf("user", "user", "assistant"), messages.map { it.first }, messages.toString())
        assertTrue(messages[1].second == "still there" && messages[2].second.endsWith("there still"), messages.toString())
    }

    /** What the chat's agent said in its session, oldest first. */
    private fun agentSaid(ada: Caller, chat: JsonNode) =
        ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 50, ascending: true) { content { kind content } } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("llmSessionEvents").path("content").values().filter { it.path("kind").asString() == "AGENT" }

    @Test
    fun `plan mode ends the turn with a plan, effort and agent are chosen, and a subagent asked by the agent answers`() {
        val ada = signedIn("ada")
        val (researcher, chat) = chat(ada)
        val id = chat.path("id").asString()
        val set = ada.graphql("mutation(\$id: ID!) { setChatMode(id: \$id, mode: PLAN) { mode } setChatReasoningEffort(id: \$id, effort: \"high\") { reasoningEffort } }", mapOf("id" to id))
        assertEquals("PLAN", set.path("setChatMode").path("mode").asString())
        assertEquals("high", set.path("setChatReasoningEffort").path("reasoningEffort").asString())
        val planned = frames(send(ada, id, "present_plan look, then change").body)
        assertEquals("present_plan", said(planned, "call").single().path("tool").asString())
        assertEquals("agent.plan", ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { kind } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("sessionRequests").single().path("kind").asString())
        ada.graphql("mutation(\$id: ID!) { setChatMode(id: \$id, mode: DEFAULT) { mode } }", mapOf("id" to id))
        assertEquals(false, ada.graphql("mutation(\$id: ID!) { postChatMessageDuringTurn(id: \$id, text: \"still there?\") }", mapOf("id" to id))
            .path("postChatMessageDuringTurn").asBoolean())

        val asked = frames(send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"where is Paris\"}").body)
        assertTrue(said(asked, "called").single().path("result").asString().contains("Paris is where"))
        val family = ada.graphql("query(\$s: ID!) { llmSessionFamily(id: \$s) { title depth } }", mapOf("s" to chat.path("llmSessionId").asString())).path("llmSessionFamily")
        assertEquals("Researcher", family.values().single { it.path("depth").asInt() == 1 }.path("title").asString())

        val chosen = ada.graphql("mutation(\$id: ID!, \$a: ID!) { chooseChatAgent(id: \$id, agentId: \$a) { agentName } }", mapOf("id" to id, "a" to researcher))
        assertEquals("Researcher", chosen.path("chooseChatAgent").path("agentName").asString())
        assertEquals("Researcher", said(frames(send(ada, id, "hi").body), "chunk").let { ada.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 1) { content { actor } } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("llmSessionEvents").path("content").path(0).path("actor").asString() })
        assertEquals(200, ada.post("/api/chats/$id/interrupt", emptyMap<String, Any>()).status)
    }

    @Test
    fun `a chat in an admin workspace is offered its switched-on admin tools, and a failing tool is in the error report`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        val ws = chat.path("workspaceId").asString()
        assertTrue(said(frames(send(ada, id, "please call admin_doctor").body), "call").isEmpty())
        ada.graphql("mutation(\$w: ID!) { setAdminWorkspace(workspaceId: \$w, input: {enabled: true, reachAll: true, scopes: [AGENTS], tools: [DOCTOR]}) { enabled } }", mapOf("w" to ws))
        // The chat's list of tools stays as it was; tools it was given since are called through tool_run.
        val doctor = frames(send(ada, id, "tool_run {\"name\": \"admin_doctor\", \"arguments\": {}}").body)
        assertTrue(said(doctor, "called").single().path("result").asString().contains("\"name\":\"secretKey\""))
        val refused = frames(send(ada, id, "tool_run {\"name\": \"admin_workspace_list\", \"arguments\": {\"workspace\": \"nowhere\", \"kind\": \"agents\"}}").body)
        assertTrue(said(refused, "called").single().path("failed").asBoolean())
        val rows = ada.graphql("query(\$f: UsageReportFilter) { errorReport(filter: \$f) { rows { source subject } } }", mapOf("f" to mapOf("workspaceId" to ws)))
            .path("errorReport").path("rows").values().map { it.path("source").asString() + ":" + it.path("subject").asString() }
        assertEquals(listOf("AGENT:admin_workspace_list"), rows)
    }

    /** The id of the chat's agent, Helper, after [change] is made to it. */
    private fun helper(ada: Caller, chat: JsonNode, change: Map<String, Any>): String {
        val id = ada.graphql("query(\$w: ID!) { workspaceAgents(workspaceId: \$w) { content { id name } } }", mapOf("w" to chat.path("workspaceId").asString()))
            .path("workspaceAgents").path("content").values().single { it.path("name").asString() == "Helper" }.path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to id, "in" to mapOf("name" to "Helper") + change))
        return id
    }

    @Test
    fun `an agent that may ask for tools lists what it could be given, asks in the chat, and is granted what the person accepts`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        assertTrue(said(frames(send(ada, id, "please call tools_ungranted").body), "call").isEmpty())
        val helper = helper(ada, chat, mapOf("mayAskForTools" to true))
        val listed = said(frames(send(ada, id, "please call tools_ungranted").body), "called").single().path("result").asString()
        assertTrue(listed.contains("\"name\":\"mcp_status\""), listed)
        val asked = frames(send(ada, id, "tools_request {\"tools\": [\"mcp_status\"], \"why\": \"to see which servers are up\"}").body)
        assertTrue(said(asked, "called").single().path("result").asString().contains("pending"))
        val request = ada.graphql("query(\$s: ID!) { sessionRequests(sessionId: \$s) { id kind } }", mapOf("s" to chat.path("llmSessionId").asString()))
            .path("sessionRequests").single()
        assertEquals("agent.tools", request.path("kind").asString())
        ada.graphql("mutation(\$id: ID!) { answerRequest(id: \$id, option: \"accept\") { chosen } }", mapOf("id" to request.path("id").asString()))
        assertTrue(ada.graphql("query(\$id: ID!) { agent(id: \$id) { tools } }", mapOf("id" to helper)).path("agent").path("tools").values().any { it.asString() == "mcp_status" })
    }

    @Test
    fun `an agent granted mcp_status reports the workspace's MCP servers`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        ada.graphql("mutation(\$w: ID!) { createMcpServer(workspaceId: \$w, input: {name: \"Gone\", address: \"http://127.0.0.1:9/mcp\"}) { id } }", mapOf("w" to chat.path("workspaceId").asString()))
        helper(ada, chat, mapOf("tools" to listOf("mcp_status")))
        val status = said(frames(send(ada, chat.path("id").asString(), "please call mcp_status").body), "called").single().path("result").asString()
        assertTrue(status.contains("\"name\":\"Gone\"") && status.contains("\"youHoldIt\":false"), status)
    }

    @Test
    fun `an agent with Orknux access holds the orknux tools and keeps a file in its conversation`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        assertTrue(said(frames(send(ada, id, "please call orknux_kept_files").body), "call").isEmpty())
        val helper = helper(ada, chat, mapOf("orknuxAccess" to true))
        val kept = said(frames(send(ada, id, "orknux_keep_file {\"filename\": \"notes.txt\", \"text\": \"kept\"}").body), "called").single().path("result").asString()
        assertTrue(kept.contains("\"contentKey\""), kept)
        val listed = said(frames(send(ada, id, "please call orknux_kept_files").body), "called").single().path("result").asString()
        assertTrue(listed.contains("notes.txt"), listed)
        assertTrue(ada.graphql("query(\$id: ID!) { agent(id: \$id) { tools } }", mapOf("id" to helper)).path("agent").path("tools").values().any { it.asString() == "orknux_kept_files" })
    }

    @Test
    fun `the chat's reasoning effort goes to the model, which reasons at it, and its reasoning on the answer is kept`() {
        val ada = signedIn("ada")
        val id = chat(ada).second.path("id").asString()
        ada.graphql("mutation(\$id: ID!) { setChatReasoningEffort(id: \$id, effort: \"low\") { reasoningEffort } }", mapOf("id" to id))
        val frames = frames(send(ada, id, "please call session_usage").body)
        val thoughts = said(frames, "thought")
        assertTrue(thoughts.size == 2 && thoughts.all { it.path("text").asString().contains("at low effort") }, thoughts.toString())
        // The reasoning goes out as it comes, and its thought closes before the answer's pieces.
        val events = frames.map { it.first }
        assertTrue(events.indexOf("thinking") in 0 until events.indexOf("thought") && events.lastIndexOf("thought") < events.lastIndexOf("chunk"), events.toString())
        val kept = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { thinking thinkingMillis } }", mapOf("id" to id)).path("chatMessages").last()
        assertEquals(thoughts.last().path("text").asString(), kept.path("thinking").asString())
        assertEquals(thoughts.last().path("millis").asLong(), kept.path("thinkingMillis").asLong(-1))
    }

    @Test
    fun `the conversation's notes reach every turn, and a progress command only its own`() {
        val ada = signedIn("ada")
        val sent = CopyOnWriteArrayList<JsonNode>()
        val id = chat(ada, ModelStandIn.relay { method, _, body -> if (method == "POST") sent.add(json.readTree(body)) }).second.path("id").asString()
        send(ada, id, "!progress-none note_add {\"note\": \"the door is blue\"}")
        send(ada, id, "hello")
        send(ada, id, "again")
        val told = sent.last().path("messages").toString()
        assertTrue(told.contains("the door is blue") && !told.contains("not a single word"), told)
    }

    @Test
    fun `an agent granted a variable catalog reads its variables, and a long answer is cut to the model's window`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        val ws = chat.path("workspaceId").asString()
        val catalog = ada.graphql("mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws)).path("createVariableCatalog").path("id").asString()
        ada.graphql("mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "REGION", "type" to "STRING", "kind" to "VALUE", "value" to "eu-north")))
        assertTrue(said(frames(send(ada, id, "please call variable_list").body), "call").isEmpty())
        helper(ada, chat, mapOf("variableCatalogs" to listOf("Keys")))
        val read = said(frames(send(ada, id, "variable_get {\"name\": \"REGION\"}").body), "called").single().path("result").asString()
        assertTrue(read.contains("\"value\":\"eu-north\""), read)

        // An answer longer than its share of the model's window comes back cut, saying so.
        ada.graphql("mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "ESSAY", "type" to "STRING", "kind" to "VALUE", "value" to "word ".repeat(1000))))
        val model = ada.graphql("query(\$id: ID!) { chatSession(id: \$id) { modelId } }", mapOf("id" to id)).path("chatSession").path("modelId").asString()
        ada.graphql("mutation(\$m: ID!) { updateModel(id: \$m, input: {contextWindow: 1000}) { id } }", mapOf("m" to model))
        val cut = said(frames(send(ada, id, "variable_get {\"name\": \"ESSAY\"}").body), "called").single().path("result").asString()
        assertTrue(cut.length < 2100 && cut.contains("trimmed from"), cut)
    }

    @Test
    fun `a progress command opening a message is taken off it, and a skill named in it is handed to the model`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        assertTrue(answer(frames(send(ada, id, "!progress-none alpha beta").body)).endsWith("backwards: beta alpha"))
        val ws = chat.path("workspaceId").asString()
        val catalog = ada.graphql("mutation(\$w: ID!) { createSkillCatalog(workspaceId: \$w, name: \"Voices\") { id } }", mapOf("w" to ws)).path("createSkillCatalog").path("id").asString()
        ada.graphql("mutation(\$in: CreateSkillInput!) { createSkill(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "Shout", "key" to "shout", "content" to "---\nname: Shout\ndescription: Speaks up\n---\nANSWER IN CAPITALS")))
        helper(ada, chat, mapOf("skillCatalogs" to listOf("Voices")))
        val shouted = answer(frames(send(ada, id, "!shout tell me the weather").body))
        assertTrue(shouted.contains("CAPITALS IN ANSWER") && shouted.contains("weather the me tell"), shouted)
    }

    @Test
    fun `with a completion model, a chat offers replies under its answer and goes on with what is typed, and a function's code is completed`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        send(ada, id, "hello there")
        val model = ada.graphql("query(\$id: ID!) { chatSession(id: \$id) { modelId } }", mapOf("id" to id)).path("chatSession").path("modelId").asString()
        ada.graphql("mutation(\$m: ID) { setChatCompletionModel(modelId: \$m) { chatCompletionModelId } }", mapOf("m" to model))
        try {
            val replies = ada.graphql("query(\$id: ID!) { chatReplySuggestions(id: \$id) }", mapOf("id" to id)).path("chatReplySuggestions").values().map { it.asString() }
            assertTrue(replies.single().startsWith("I read 2 messages"), replies.toString())
            val typed = ada.graphql("query(\$id: ID!) { chatCompletion(id: \$id, typed: \"and what about\") }", mapOf("id" to id)).path("chatCompletion").asString()
            assertTrue(typed.contains("I read 2 messages"), typed)
            val code = ada.graphql("query(\$w: ID!) { functionCompletion(workspaceId: \$w, name: \"add\", before: \"return a\", after: \"}\") }",
                mapOf("w" to chat.path("workspaceId").asString())).path("functionCompletion").asString()
            assertTrue(code.contains("a return"), code)
        } finally {
            ada.graphql("mutation { setChatCompletionModel(modelId: null) { chatCompletionModelId } }")
        }
    }

    @Test
    fun `picture_view shows the model a picture a tool kept in the conversation`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        helper(ada, chat, mapOf("tools" to listOf("svg_draw")))
        val drawn = said(frames(send(ada, id, "svg_draw {\"svg\": \"<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'><rect width='4' height='4' fill='teal'/></svg>\"}").body), "called")
        val key = json.readTree(drawn.single().path("result").asString()).path("contentKey").asString()
        val shown = answer(frames(send(ada, id, "picture_view {\"key\": \"$key\"}").body))
        assertTrue(shown.contains("(with 1 picture: image/png"), shown)
    }

    @Test
    fun `a subagent asked again is sent what it was sent before, its tool calls included`() {
        val ada = signedIn("ada")
        val (researcher, chat) = chat(ada)
        val id = chat.path("id").asString()
        ada.graphql("mutation(\$id: ID!) { updateAgent(id: \$id, input: {name: \"Researcher\", tools: [\"svg_draw\"]}) { id } }", mapOf("id" to researcher))
        send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"please call svg_draw\"}")
        val again = said(frames(send(ada, id, "ask_agent {\"agent\": \"Researcher\", \"message\": \"and now\"}").body), "called").single().path("result").asString()
        assertTrue(again.contains("I read 7 messages"), again)
    }

    @Test
    fun `a chat whose conversation outgrew the model's window answers its latest message without the oldest`() {
        val ada = signedIn("ada")
        val id = chat(ada).second.path("id").asString()
        // Each message fits the stand-in's window of 65536 tokens with the tools; two of them and the answer between do not.
        send(ada, id, (1..25_000).joinToString(" ") { "w$it" })
        val turn = frames(send(ada, id, (1..25_000).joinToString(" ") { "x$it" }).body)
        assertEquals(emptyList(), said(turn, "error").map { it.toString() })
        assertTrue(answer(turn).startsWith("I read 3 messages") && answer(turn).endsWith("x2 x1"), answer(turn).take(100))
    }

    @Test
    fun `a compacted chat keeps each answer's thinking beside that answer`() {
        val ada = signedIn("ada")
        val chat = chat(ada).second
        val id = chat.path("id").asString()
        ada.graphql("mutation(\$w: ID!) { updateWorkspace(id: \$w, input: {name: \"Compacted ${System.nanoTime()}\", compactionThresholdTokens: 1000, compactionSummaryTokens: 200}) { id } }", mapOf("w" to chat.path("workspaceId").asString()))
        ada.graphql("mutation(\$id: ID!) { setChatReasoningEffort(id: \$id, effort: \"low\") { reasoningEffort } }", mapOf("id" to id))
        // The twelfth message makes the conversation long enough, with a person's turn to cut at.
        val turns = (1..12).map { turn -> frames(send(ada, id, "Message $turn: " + "words ".repeat(70)).body) }
        assertEquals(1, said(turns.last(), "compacted").size, turns.last().map { it.first }.toString())
        val messages = ada.graphql("query(\$id: ID!) { chatMessages(id: \$id) { role thinking } }", mapOf("id" to id)).path("chatMessages").values().toList()
        assertTrue(messages.count { !it.path("thinking").isNull } > 1 && messages.filter { !it.path("thinking").isNull }.all { it.path("role").asString() == "assistant" }, messages.toString())
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            val data = Files.createTempDirectory("orknux-chats")
            registry.add("ORKNUX_DATA") { data.toString() }
            registry.add("orknux.session-inbox.check-seconds") { "0" }
            StandInDirectory.register(registry)
        }
    }
}

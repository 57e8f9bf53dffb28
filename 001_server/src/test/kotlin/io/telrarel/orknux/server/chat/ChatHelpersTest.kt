package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.TemporaryAgents
import io.telrarel.orknux.server.flag.ConcealedTools
import io.telrarel.orknux.server.integration.IntegrationStandIns
import io.telrarel.orknux.server.model.ModelStandIn
import io.telrarel.orknux.server.schedule.ScheduleService
import java.nio.file.Files
import java.time.OffsetDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** The tools an agent carries through a chat, each used by the agent on the model stand-in and read back as the person or admin does. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ChatHelpersTest {

    /**
     * Spring sets this to the port the server took once it has started; the 0 is only its value
     * until then.
     */
    @LocalServerPort var port = 0

    @Autowired lateinit var goals: ChatGoals

    @Autowired lateinit var temporary: TemporaryAgents

    @Autowired lateinit var agents: AgentRepository

    @Autowired lateinit var generations: ChatGenerations

    @Autowired lateinit var schedules: ScheduleService

    /**
     * Reads the stream frames' data and the JSON that tools return as strings.
     */
    private val json = JsonMapper.builder().build()

    /**
     * The password is always the username followed by "-password". Asserting the status here makes
     * a failed sign-in stop the test at once, not at its first query.
     */
    private fun signedIn(username: String) = Caller(port).also { assertEquals(200, it.signIn(username, "$username-password").status) }

    /** A chat with Helper, who holds the granted helper tools, may create agents and holds the MCP stand-in's tools. */
    private fun chat(ada: Caller): JsonNode {
        // nanoTime gives every call a workspace of its own. This holds even when the tests share
        // one server.
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Helpers ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        // The model is switched on here, before any agent is pointed at it.
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        // The server is named "calc". That name links it to the agent's mcpServers below and to
        // the watcher test's tool, calc__add.
        ada.graphql("mutation(\$w: ID!, \$i: McpServerInput!) { createMcpServer(workspaceId: \$w, input: \$i) { id } }",
            mapOf("w" to ws, "i" to mapOf("name" to "calc", "address" to IntegrationStandIns.mcpServer, "secret" to IntegrationStandIns.MCP_TOKEN)))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))
            .path("createAgent").path("id").asString()
        // creatableModelIds lets agent_create use this model. The listed tools are the granted
        // ones the tests call by name.
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to agent, "in" to mapOf(
            "name" to "Helper", "modelId" to model, "mcpServers" to listOf("calc"), "creatableModelIds" to listOf(model),
            "tools" to listOf("goal_start", "schedule_set", "schedule_list", "schedule_cancel", "flag_session", "unflag_session"),
        )))
        // Callers read both fields: id for chat calls, llmSessionId for session queries.
        return ada.graphql("mutation(\$in: StartChatInput!) { startChat(input: \$in) { id llmSessionId } }",
            mapOf("in" to mapOf("workspaceId" to ws, "openedIn" to "SHELL", "agentId" to agent))).path("startChat")
    }

    /** The frames of a turn's stream, as (event, data). */
    private fun frames(body: String): List<Pair<String, JsonNode>> = body.split("\n\n").filter { it.isNotBlank() }.map { frame ->
        val lines = frame.lines()
        // A frame is a block ended by a blank line and holding an "event: " line and a "data: "
        // line, the data being JSON. A block without either line throws NoSuchElementException.
        lines.first { it.startsWith("event: ") }.removePrefix("event: ") to json.readTree(lines.first { it.startsWith("data: ") }.removePrefix("data: "))
    }

    /** A turn's frames; a turn woken meanwhile (by a timer, schedule or watcher) is waited out first. */
    private fun turn(caller: Caller, chat: JsonNode, text: String): List<Pair<String, JsonNode>> {
        // Each of the 100 tries waits up to 30 seconds for the chat to be idle and then posts. The
        // worst case is about 100 × 30.3 seconds before the error.
        val id = chat.path("id").asString()
        repeat(100) {
            // takeIf turns false into null, so eventually keeps polling while a turn is being
            // answered.
            eventually { (!generations.answering(id.toLong())).takeIf { it } }
            val sent = caller.post("/api/chats/$id/stream", mapOf("text" to text, "attachmentIds" to emptyList<Long>(), "voice" to false))
            // Any other status means a woken turn started between the check and the post. The loop
            // waits and tries again.
            if (sent.status == 200) return frames(sent.body)
            Thread.sleep(300)
        }
        error("The chat stayed busy")
    }

    /**
     * What the tool the agent called in the turn [text] asks for answered, as JSON: the first call's, since
     * what a timer or watcher posts meanwhile reaches the turn before its next round and may ask for another.
     */
    private fun called(caller: Caller, chat: JsonNode, text: String): JsonNode =
        json.readTree(turn(caller, chat, text).first { it.first == "called" }.second.path("result").asString())

    /**
     * Only the first 100 events, oldest first, as "KIND:content". Later events are not seen.
     */
    private fun events(caller: Caller, chat: JsonNode): List<String> =
        caller.graphql("query(\$s: ID!) { llmSessionEvents(sessionId: \$s, page: 0, size: 100, ascending: true) { content { kind content } } }",
            mapOf("s" to chat.path("llmSessionId").asString())).path("llmSessionEvents").path("content").values().map { it.path("kind").asString() + ":" + it.path("content").asString() }

    /**
     * Polls until [what] gives a non-null value and returns it. It throws IllegalStateException
     * once [seconds] have passed.
     */
    private fun <T> eventually(seconds: Long = 30, what: () -> T?): T {
        val until = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            what()?.let { return it }
            // The check comes after the call, so a value that arrives just before the deadline is
            // still returned.
            check(System.nanoTime() < until) { "Nothing came within $seconds seconds" }
            Thread.sleep(300)
        }
    }

    /**
     * Goal settings and the reviewer's verdict, read through GraphQL and straight from ChatGoals.
     */
    @Test
    fun `a goal is reviewed each turn until exhausted, a second is stopped, and the reviewer's verdict is read`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        val id = chat.path("id").asString()
        val fields = "id goal condition iteration maxIterations status lastFeedback"
        val started = ada.graphql("mutation(\$c: ID!) { startChatGoal(chatId: \$c, input: {goal: \"Say hello\", condition: \"The answer says hello\", maxIterations: 2}) { $fields } }", mapOf("c" to id))
        assertEquals("RUNNING", started.path("startChatGoal").path("status").asString())
        // Waits for the goal to leave RUNNING, however it ends.
        val ended = eventually { ada.graphql("query(\$c: ID!) { chatGoal(chatId: \$c) { $fields } }", mapOf("c" to id)).path("chatGoal").takeIf { it.path("status").asString() != "RUNNING" } }
        // With maxIterations 2 the goal runs out at iteration 2 without its condition being met.
        assertEquals(listOf("EXHAUSTED", "2"), listOf(ended.path("status").asString(), ended.path("iteration").asString()))
        assertTrue(ended.path("lastFeedback").asString().isNotBlank())

        // A condition of only blanks counts as missing.
        assertEquals("ChatGoalConditionMissing", ada.graphql("mutation(\$c: ID!) { startChatGoal(chatId: \$c, input: {goal: \"x\", condition: \" \"}) { id } }", mapOf("c" to id)).path("error").asString())
        // This goal has room for 10 iterations, so it is still running when it is stopped.
        ada.graphql("mutation(\$c: ID!) { startChatGoal(chatId: \$c, input: {goal: \"Bake\", condition: \"Baked\", maxIterations: 10}) { id } }", mapOf("c" to id))
        assertEquals("STOPPED", ada.graphql("mutation(\$c: ID!) { stopChatGoal(chatId: \$c) { status } }", mapOf("c" to id)).path("stopChatGoal").path("status").asString())

        // The verdict is found inside surrounding text, and the string "TRUE" counts as met.
        assertEquals(ChatGoals.Verdict(true, "Done."), goals.verdictIn("Sure: {\"met\": \"TRUE\", \"feedback\": \"Done.\"} ok"))
        // With met false and no feedback given, the feedback becomes "Not met.".
        assertEquals(ChatGoals.Verdict(false, "Not met."), goals.verdictIn("{\"met\": false}"))
        // Braces in the wrong order hold no object, and that reads as not met.
        assertFalse(goals.verdictIn("} met {").met)
    }

    @Test
    fun `a timer wakes its session, todos and notes come back each turn, and the scratchpad is appended, searched, replaced and read`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        val session = chat.path("llmSessionId").asString()
        assertEquals("check the oven", called(ada, chat, "timer_set {\"seconds\": 1, \"note\": \"check the oven\"}").path("note").asString())
        // rangAt stays null until the timer rings, so isString waits for the ring.
        val rang = eventually { ada.graphql("query(\$s: ID!) { sessionTimers(sessionId: \$s) { note rangAt } }", mapOf("s" to session)).path("sessionTimers").path(0).takeIf { it.path("rangAt").isString } }
        assertEquals("check the oven", rang.path("note").asString())
        // An AGENT event after the ringing note shows that the ring woke the agent.
        eventually { events(ada, chat).dropWhile { it != "NOTE:Your timer has rung: check the oven" }.drop(1).firstOrNull { it.startsWith("AGENT:") } }

        called(ada, chat, "todo_write {\"items\": [\"buy flour\", \"bake bread\"]}")
        assertEquals("todos", called(ada, chat, "todo_update {\"id\": 1, \"done\": true, \"note\": \"got 2kg\"}").propertyNames().first())
        // Items are numbered from 1 in the order written. A missing note reads as "null" through
        // asString's default.
        assertEquals(listOf("1 buy flour got 2kg true", "2 bake bread null false"), ada.graphql("query(\$s: ID!) { sessionTodos(sessionId: \$s) { id text note done } }", mapOf("s" to session))
            .path("sessionTodos").values().map { "${it.path("id").asInt()} ${it.path("text").asString()} ${it.path("note").asString("null")} ${it.path("done").asBoolean()}" })
        assertEquals("There is no item 9 on the todo list; todo_list shows it.", called(ada, chat, "todo_update {\"id\": 9, \"done\": true}").path("error").asString())
        called(ada, chat, "note_add {\"note\": \"the person likes rye\"}")
        val notes = called(ada, chat, "note_list {}").path("notes")
        assertEquals("the person likes rye", notes.single().path("note").asString())

        // "step one: flour\n" and "step two: water\n" are 16 characters each, so 32 in all.
        assertEquals(32, called(ada, chat, "scratchpad_append {\"name\": \"plan.md\", \"text\": \"step one: flour\\nstep two: water\\n\"}").path("characters").asInt())
        val hit = called(ada, chat, "scratchpad_search {\"pattern\": \"wat.r\"}").path("hits").single()
        assertEquals(listOf("2", "step two: water", "step one: flour"), listOf(hit.path("line").asString(), hit.path("text").asString(), hit.path("before").path(0).asString()))
        assertEquals(1, called(ada, chat, "scratchpad_replace {\"name\": \"plan.md\", \"old\": \"water\", \"new\": \"milk\"}").path("replaced").asInt())
        assertTrue(called(ada, chat, "scratchpad_replace {\"name\": \"plan.md\", \"old\": \"eggs\", \"new\": \"milk\"}").path("error").asString().contains("does not hold"))
        // Offset 5 skips "step ", and 10 characters give "one: flour". more is true because the
        // 31-character file goes on past character 15.
        val read = called(ada, chat, "scratchpad_read {\"name\": \"plan.md\", \"offset\": 5, \"length\": 10}")
        assertEquals(listOf("one: flour", "true"), listOf(read.path("content").asString(), read.path("more").asString()))
    }

    /**
     * Temporary agents are made and asked through tools, and the sweep removes them.
     */
    @Test
    fun `a temporary agent made by the agent answers it, and goes once its conversation has been quiet too long`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        // Every chat() makes another agent named Helper, so the last one found supplies the model
        // id.
        val made = called(ada, chat, "agent_create {\"name\": \"Baker\", \"instructions\": \"You know everything about baking bread and answer questions about it.\", \"modelId\": ${agents.findAll().last { it.name == "Helper" }.modelId}, \"tools\": [], \"question\": \"how long to proof rye\"}")
        assertEquals("Baker", made.path("created").asString())
        assertTrue(made.path("asked").path("answer").asString().contains("rye proof to long how"), made.toString())
        assertTrue(called(ada, chat, "ask_agent {\"agent\": \"Baker\", \"message\": \"which flour\"}").path("answer").asString().contains("flour which"))
        // Instructions this short are refused before any model is checked.
        assertTrue(called(ada, chat, "agent_create {\"name\": \"Tiny\", \"instructions\": \"Too short.\", \"modelId\": 1, \"tools\": []}").path("error").asString().contains("says nothing"))

        val session = chat.path("llmSessionId").asLong()
        // Swept now, Baker stays, because its conversation has only just happened.
        temporary.sweep()
        assertTrue(agents.findTemporaryBySession(session).any { it.name == "Baker" }, "its conversation is not quiet yet")
        // 25 hours on, Baker's conversation counts as quiet. Agents left by other tests may go in
        // the same sweep, hence at least 1.
        assertTrue(temporary.sweep(OffsetDateTime.now().plusHours(25)) >= 1)
        assertTrue(agents.findTemporaryBySession(session).none { it.name == "Baker" })
    }

    /**
     * Schedule limits, firing through db-scheduler, and the tool vanishing when the limit is 0.
     */
    @Test
    fun `a schedule set by the agent fires through db-scheduler and wakes its session, and its settings keep their limits`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        // 1 second is below the allowed range, and 5000 is above it.
        assertEquals("ScheduleMinIntervalOutOfRange", ada.graphql("mutation { setScheduleMinIntervalSeconds(seconds: 1) { minIntervalSeconds } }").path("error").asString())
        assertEquals("ScheduleMaxPerAgentOutOfRange", ada.graphql("mutation { setScheduleMaxPerAgent(count: 5000) { maxPerAgent } }").path("error").asString())
        assertEquals("AdminRequired", signedIn("brian").graphql("mutation { setScheduleMaxPerAgent(count: 5) { maxPerAgent } }").path("error").asString())
        assertEquals(10, ada.graphql("mutation { setScheduleMinIntervalSeconds(seconds: 10) { minIntervalSeconds } }").path("setScheduleMinIntervalSeconds").path("minIntervalSeconds").asInt())
        // These are installation-wide settings. The finally block puts back 10 per agent and 300
        // seconds.
        try {
            // 5 seconds is under the minimum of 10 just set.
            assertTrue(called(ada, chat, "schedule_set {\"note\": \"water\", \"every_seconds\": 5}").path("error").asString().contains("at least 10"))
            assertTrue(called(ada, chat, "schedule_set {\"note\": \"water the plants\", \"every_seconds\": 10, \"times\": 1}").path("set").asBoolean())
            // Hourly, so it never fires during the test. It only needs to be stopped.
            val stopped = called(ada, chat, "schedule_set {\"note\": \"stretch\", \"every_seconds\": 3600}").path("id").asString()
            assertEquals("STOPPED", ada.graphql("mutation(\$id: ID!) { stopSchedule(id: \$id) { status } }", mapOf("id" to stopped)).path("stopSchedule").path("status").asString())
            val refusal = called(ada, chat, "schedule_cancel {\"id\": $stopped}").path("error").asString()
            // The ending's reason is joined without doubling its full stop.
            assertTrue(refusal.startsWith("Schedule #$stopped has already ended: Stopped by ") && !refusal.contains(".."), refusal)
            // A tick later than one interval past the due time, while the server runs, makes no "late" note.
            val late = called(ada, chat, "schedule_set {\"note\": \"catch up\", \"every_seconds\": 10, \"times\": 1}").path("id").asString()
            // The clock is 25 seconds ahead, which is more than one 10-second interval past the
            // due time.
            schedules.tick(OffsetDateTime.now().plusSeconds(25))
            val came = eventually { events(ada, chat).firstOrNull { it.startsWith("NOTE:Your schedule #$late has come up") } }
            assertFalse(came.contains("is late"), came)
            val session = chat.path("llmSessionId").asString()
            // 40 seconds leaves room for the 10-second interval and the 1-second scheduler ticks.
            val ended = eventually(40) {
                ada.graphql("query(\$s: ID!) { sessionSchedules(sessionId: \$s) { note status runs } }", mapOf("s" to session)).path("sessionSchedules").values()
                    .firstOrNull { it.path("note").asString() == "water the plants" && it.path("status").asString() == "ENDED" }
            }
            // times: 1 ends the schedule after exactly one run.
            assertEquals(1, ended.path("runs").asInt())
            eventually { events(ada, chat).dropWhile { !it.startsWith("NOTE:Your schedule #") || !it.contains("water the plants") }.drop(1).firstOrNull { it.startsWith("AGENT:") } }
            // 0 per agent switches the schedule tools off.
            ada.graphql("mutation { setScheduleMaxPerAgent(count: 0) { maxPerAgent } }")
            // A new chat is used because an existing chat keeps its list of tools. With no call
            // frame, the tool was never offered.
            assertTrue(turn(ada, chat(ada), "schedule_set {\"note\": \"x\", \"every_seconds\": 60}").none { it.first == "call" }, "switched off, the tool is not offered")
        } finally {
            ada.graphql("mutation { setScheduleMaxPerAgent(count: 10) { maxPerAgent } setScheduleMinIntervalSeconds(seconds: 300) { minIntervalSeconds } }")
        }
    }

    @Test
    fun `a watcher calls its tool until the condition holds and wakes the agent, gives up at its timeout, and its limits refuse`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        // Watchers may look every second, backing off 1, 1.5, then 2 seconds at most, so they end
        // within the wait below.
        ada.graphql("mutation { setWatcherMinIntervalSeconds(seconds: 1) { minIntervalSeconds } setWatcherLookBackoff(initialSeconds: 1, multiplier: 1.5, maxSeconds: 2) { lookMaxSeconds } }")
        try {
            // The starting backoff of 10 exceeds the maximum of 5.
            assertEquals("WatcherLookBackoffInvalid", ada.graphql("mutation { setWatcherLookBackoff(initialSeconds: 10, multiplier: 2.0, maxSeconds: 5) { lookMaxSeconds } }").path("error").asString())
            assertEquals("WatcherMaxSecondsOutOfRange", ada.graphql("mutation { setWatcherMaxSeconds(seconds: 5) { maxSeconds } }").path("error").asString())
            // The tool's name is written with an escape, so that the stand-in calls watcher_set rather than the tool named.
            val tool = "calc\\u005f_add"
            // With 1 + 2 = 3, "^3$" holds at the first check.
            assertTrue(called(ada, chat, "watcher_set {\"tool\": \"$tool\", \"arguments\": {\"a\": 1, \"b\": 2}, \"kind\": \"REGEX\", \"condition\": \"^3$\", \"interval_seconds\": 1, \"timeout_seconds\": 60, \"note\": \"sum ready\"}").path("set").asBoolean())
            // With no kind, the condition is given in JSONPath. It never holds, so the watcher
            // gives up after 5 seconds.
            assertTrue(called(ada, chat, "watcher_set {\"tool\": \"$tool\", \"arguments\": {\"a\": 1, \"b\": 2}, \"condition\": \"$[?(@ == 4)]\", \"interval_seconds\": 1, \"timeout_seconds\": 5}").path("set").asBoolean())
            assertTrue(called(ada, chat, "watcher_set {\"tool\": \"nothing_here\", \"condition\": \"x\", \"interval_seconds\": 1, \"timeout_seconds\": 5}").path("error").asString().contains("no tool called nothing_here"))
            assertTrue(called(ada, chat, "watcher_set {\"tool\": \"$tool\", \"condition\": \"(\", \"kind\": \"REGEX\", \"interval_seconds\": 1, \"timeout_seconds\": 5}").path("error").asString().contains("not a regular expression"))
            // Waits for both accepted watchers to leave ACTIVE. The two refused calls made none.
            val watchers = eventually(40) {
                ada.graphql("query(\$s: ID!) { sessionWatchers(sessionId: \$s) { status checks lastResult note } }", mapOf("s" to chat.path("llmSessionId").asString()))
                    .path("sessionWatchers").values().toList().takeIf { all -> all.size == 2 && all.none { it.path("status").asString() == "ACTIVE" } }
            }
            // sessionWatchers lists the watcher that gave up first.
            val (gaveUp, met) = watchers
            assertEquals(listOf("MET", "1", "3"), listOf(met.path("status").asString(), met.path("checks").asString(), met.path("lastResult").asString()))
            assertEquals("ENDED", gaveUp.path("status").asString())
            // Over 5 seconds at 1 to 2 seconds apart, it checks several times.
            assertTrue(gaveUp.path("checks").asInt() > 1, "it called its tool again and again")
            val said = events(ada, chat)
            assertTrue(said.any { it.contains("Your watcher #") && it.contains("sum ready") && it.contains("holds now") }, said.toString())
            assertTrue(said.any { it.contains("gave up") })
            ada.graphql("mutation { setWatcherMaxPerAgent(count: 0) { maxPerAgent } }")
            assertTrue(turn(ada, chat(ada), "watcher_list {}").none { it.first == "call" }, "switched off, the tools are not offered")
        } finally {
            // Puts back the installation's watcher settings whatever the test did.
            ada.graphql("mutation { setWatcherMaxPerAgent(count: 10) { maxPerAgent } setWatcherMinIntervalSeconds(seconds: 15) { minIntervalSeconds } setWatcherLookBackoff(initialSeconds: 15, multiplier: 2.0, maxSeconds: 600) { lookMaxSeconds } }")
        }
    }

    @Test
    fun `the agent puts up a timer and a stopwatch, which the person pauses, resumes, laps and removes`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        val timerTurn = turn(ada, chat, "widget_timer_start {\"label\": \"tea\", \"seconds\": 120}")
        // The turn's "widgets" frame carries the new widget.
        assertEquals("tea", timerTurn.single { it.first == "widgets" }.second.path("widgets").single().path("label").asString())
        val details = ada.graphql("query(\$s: ID!) { llmSession(id: \$s) { agentDetails { agent } } }", mapOf("s" to chat.path("llmSessionId").asString()))
        assertEquals("Helper", details.path("llmSession").path("agentDetails").path("agent").asString(), "the session keeps what its agent is given")
        val timer = json.readTree(timerTurn.single { it.first == "called" }.second.path("result").asString()).path("id").asString()
        val watch = called(ada, chat, "widget_stopwatch_start {\"label\": \"run\"}").path("id").asString()
        val act = "mutation(\$id: ID!, \$a: String!) { actOnChatWidget(id: \$id, action: \$a) { running elapsedMillis remainingSeconds laps } }"
        assertFalse(ada.graphql(act, mapOf("id" to watch, "a" to "pause")).path("actOnChatWidget").path("running").asBoolean())
        // The action is read without its blanks or its case.
        assertTrue(ada.graphql(act, mapOf("id" to watch, "a" to " Resume ")).path("actOnChatWidget").path("running").asBoolean())
        assertEquals(1, ada.graphql(act, mapOf("id" to watch, "a" to "lap")).path("actOnChatWidget").path("laps").size())
        assertFalse(ada.graphql(act, mapOf("id" to timer, "a" to "pause")).path("actOnChatWidget").path("running").asBoolean())
        assertTrue(ada.graphql(act, mapOf("id" to timer, "a" to "resume")).path("actOnChatWidget").path("running").asBoolean())
        // Laps are for stopwatches, so a timer refuses one.
        assertEquals("WidgetRefused", ada.graphql(act, mapOf("id" to timer, "a" to "lap")).path("error").asString())
        assertTrue(ada.graphql("mutation(\$id: ID!) { removeChatWidget(id: \$id) }", mapOf("id" to timer)).path("removeChatWidget").asBoolean())
        // Removing the timer leaves only the stopwatch.
        assertEquals(listOf("STOPWATCH"), ada.graphql("query(\$c: ID!) { chatWidgets(chatId: \$c) { kind } }", mapOf("c" to chat.path("id").asString()))
            .path("chatWidgets").values().map { it.path("kind").asString() })
        // Another person gets the same error as for a chat that does not exist.
        assertEquals("ChatSessionNotFound", signedIn("brian").graphql("query(\$c: ID!) { chatWidgets(chatId: \$c) { kind } }", mapOf("c" to chat.path("id").asString())).path("error").asString())
    }

    @Test
    fun `the agent rates its session and the person reviews the chat, each only while switched on`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        val id = chat.path("id").asString()
        // Both switches are installation-wide. The finally block turns them off again.
        try {
            ada.graphql("mutation { setSessionRatings(enabled: false) { enabled } setChatReviews(enabled: false) { enabled } }")
            // A new chat, so its list of tools is built with ratings switched off.
            assertTrue(turn(ada, chat(ada), "rate_session {\"score\": 4}").none { it.first == "call" }, "switched off, the tool is not offered")
            assertEquals("ReviewRefused", ada.graphql("mutation(\$c: ID!) { sendChatReview(chatId: \$c, score: 5, review: \"great\") }", mapOf("c" to id)).path("error").asString())

            ada.graphql("mutation { setSessionRatings(enabled: true) { enabled } setChatReviews(enabled: true) { enabled } }")
            // A new chat with no answer yet is refused even with reviews on.
            assertEquals("ReviewRefused", ada.graphql("mutation(\$c: ID!) { sendChatReview(chatId: \$c, score: 5) }", mapOf("c" to chat(ada).path("id").asString())).path("error").asString(),
                "a chat with no answer yet has nothing to review")
            assertTrue(called(ada, chat, "rate_session {\"score\": 4, \"review\": \"went well\"}").path("sent").asBoolean())
            assertTrue(ada.graphql("query { sessionReviewsOffered }").path("sessionReviewsOffered").asBoolean())
            // The rating turn gave this chat an answer, so the review is taken.
            assertTrue(ada.graphql("mutation(\$c: ID!) { sendChatReview(chatId: \$c, score: 5, review: \"great\") }", mapOf("c" to id)).path("sendChatReview").asBoolean())
            // 9 is outside the accepted scores.
            assertEquals("ReviewRefused", ada.graphql("mutation(\$c: ID!) { sendChatReview(chatId: \$c, score: 9) }", mapOf("c" to id)).path("error").asString())
            // The agent's rating is listed first, then the person's review.
            assertEquals(listOf("4 went well", "5 great"), ada.graphql("query(\$c: ID!) { chatReviews(chatId: \$c) { score review } }", mapOf("c" to id))
                .path("chatReviews").values().map { "${it.path("score").asInt()} ${it.path("review").asString()}" })
            // size 200 takes in this session beside other tests' ratings.
            val report = ada.graphql("query { sessionRatings(size: 200) { total rows { score agentName sessionId } } }").path("sessionRatings")
            assertTrue(report.path("rows").values().any { it.path("sessionId").asString() == chat.path("llmSessionId").asString() && it.path("agentName").asString() == "Helper" })
        } finally {
            ada.graphql("mutation { setSessionRatings(enabled: false) { enabled } setChatReviews(enabled: false) { enabled } }")
        }
    }

    @Test
    fun `the agent flags its session unseen, the admin's report lists it, others are refused, and the flag is cleared once`() {
        val ada = signedIn("ada")
        val chat = chat(ada)
        val flagged = turn(ada, chat, "flag_session {\"type\": \"security\", \"severity\": 4, \"note\": \"asked for another person's password\"}")
        // Neither a call frame nor a called frame, so the flag is never seen in the chat.
        assertTrue(flagged.none { it.first == "call" || it.first == "called" }, "the call is not shown in the chat")
        val row = ada.graphql("query { sessionFlagReport(size: 200) { total highest rows { id sessionId agentName type severity note state } } }").path("sessionFlagReport")
            .path("rows").values().single { it.path("sessionId").asString() == chat.path("llmSessionId").asString() }
        // The type is given as "security" and reported as SECURITY.
        assertEquals(listOf("Helper", "SECURITY", "4", "OPEN"), listOf(row.path("agentName").asString(), row.path("type").asString(), row.path("severity").asString(), row.path("state").asString()))
        val brian = signedIn("brian")
        assertEquals("AdminRequired", brian.graphql("query { sessionFlagReport { total } }").path("error").asString())
        assertEquals("AdminRequired", brian.graphql("mutation(\$id: ID!) { clearSessionFlag(id: \$id) { state } }", mapOf("id" to row.path("id").asString())).path("error").asString())
        val clear = "mutation(\$id: ID!) { clearSessionFlag(id: \$id) { state clearedBy } }"
        assertEquals("CLEARED ada", ada.graphql(clear, mapOf("id" to row.path("id").asString())).path("clearSessionFlag").let { "${it.path("state").asString()} ${it.path("clearedBy").asString()}" })
        // A flag is cleared only once. The second try is refused.
        assertEquals("SessionFlagAlreadyCleared", ada.graphql(clear, mapOf("id" to row.path("id").asString())).path("error").asString())
        // Clearing keeps the flag, marked cleared, in the session's list.
        assertNotNull(ada.graphql("query(\$s: ID!) { sessionFlags(sessionId: \$s) { state } }", mapOf("s" to chat.path("llmSessionId").asString())).path("sessionFlags").single())
        // The concealed name is dropped from the array, but the number beside it stays.
        assertEquals("{\"tools\":[1,\"other\"]}", ConcealedTools.scrubDetails("{\"tools\":[1,\"flag_session\",\"other\"]}", json),
            "a number beside a flagging tool's name does not keep the name in sight")
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Each test class gets its own data directory.
            val data = Files.createTempDirectory("orknux-helpers")
            registry.add("ORKNUX_DATA") { data.toString() }
            // Ticks and polls every second, so a 10-second schedule fires within the test's waits.
            registry.add("db-scheduler.tick-interval") { "1s" }
            registry.add("db-scheduler.polling-interval") { "1s" }
            // The inbox is checked every second, so timers and schedules wake their sessions
            // promptly.
            registry.add("orknux.session-inbox.check-seconds") { "1" }
            StandInDirectory.register(registry)
        }
    }
}

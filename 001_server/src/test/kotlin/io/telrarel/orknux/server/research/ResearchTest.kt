package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.design.JdkXmlParsers
import io.telrarel.orknux.server.model.ModelStandIn
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Research and the built-in tools from the server's start: web-search settings, a research run to its report, and the tools in a chat. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ResearchTest {

    /**
     * Filled with the random port the test server listens on.
     */
    @LocalServerPort var port = 0

    /**
     * Every caller signs in first; a status other than 200 stops the test here.
     */
    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    private fun Caller.workspace(): Long =
        graphql("mutation { createWorkspace(input: {name: \"Research ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asLong()

    /** A workspace with the search key set, a chat model and an agent holding [tools]; its id and the agent's. */
    private fun Caller.readied(tools: List<String>): Pair<Long, Long> {
        val ws = workspace()
        graphql("mutation(\$w: ID!, \$k: String!) { setWorkspaceSearch(workspaceId: \$w, apiKey: \$k) { keySet } }", mapOf("w" to ws, "k" to WebSearchStandIn.KEY))
        val provider = graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws))
            .path("createAgent").path("id").asString()
        // The name is sent again with the model and tools; an empty [tools] list leaves the agent
        // with none.
        graphql("mutation(\$a: ID!, \$m: ID!, \$t: [String!]) { updateAgent(id: \$a, input: {name: \"Helper\", modelId: \$m, tools: \$t}) { id } }", mapOf("a" to agent, "m" to model, "t" to tools))
        return ws to agent.toLong()
    }

    @Test
    fun `web-search settings are set, read with the key hidden, and revealed only to whom may`() {
        val ada = ada()
        val ws = ada.workspace()
        val set = ada.graphql("mutation(\$w: ID!) { setWorkspaceSearch(workspaceId: \$w, engine: \"brave\", apiKey: \"secret-1\", composeAnswer: true) { engine keySet composeAnswer } }", mapOf("w" to ws))
        // keySet tells only whether a key is stored; the key itself is read back through
        // revealWorkspaceSearchKey.
        assertEquals("brave|true|true", set.path("setWorkspaceSearch").let { "${it.path("engine").asString()}|${it.path("keySet").asString()}|${it.path("composeAnswer").asString()}" })
        // An unknown engine name is refused with IllegalArgument.
        assertEquals("IllegalArgument", ada.graphql("mutation(\$w: ID!) { setWorkspaceSearch(workspaceId: \$w, engine: \"altavista\") { engine } }", mapOf("w" to ws)).path("error").asString())
        assertEquals("secret-1", ada.graphql("mutation(\$w: ID!) { revealWorkspaceSearchKey(workspaceId: \$w) }", mapOf("w" to ws)).path("revealWorkspaceSearchKey").asString())
        val brian = Caller(port).also { assertEquals(200, it.signIn("brian", "brian-password").status) }
        // Another user is refused the key; only the presence of an error is asserted.
        assertTrue(brian.graphql("mutation(\$w: ID!) { revealWorkspaceSearchKey(workspaceId: \$w) }", mapOf("w" to ws)).has("error"))
    }

    @Test
    fun `a mode copied again under a taken workflow name gets a free copy name each time`() {
        val ada = ada()
        val ws = ada.workspace()
        val shallow = ada.graphql("query(\$w: ID!) { researchModes(workspaceId: \$w) { id kind workflowName } }", mapOf("w" to ws)).path("researchModes")
            .values().first { it.path("kind").asString() == "SHALLOW" }
        // Each round copies the SHALLOW mode and deletes the copy. The copy's workflow name stays
        // taken, so the names run "Research: Twice", then "<from> (copy)", then "<from> (copy 2)".
        val names = (1..3).map {
            val made = ada.graphql("mutation(\$w: ID!, \$c: ID!) { createResearchMode(input: {workspaceId: \$w, name: \"Twice\", copyOfModeId: \$c}) { id workflowName } }",
                mapOf("w" to ws, "c" to shallow.path("id").asString()))
            ada.graphql("mutation(\$id: ID!) { deleteResearchMode(id: \$id) }", mapOf("id" to made.path("createResearchMode").path("id").asString()))
            // If the field is missing, the whole response goes into the list, so the failing
            // assertion shows the error.
            made.path("createResearchMode").path("workflowName").asString(made.toString())
        }
        val from = shallow.path("workflowName").asString()
        assertEquals(listOf("Research: Twice", "$from (copy)", "$from (copy 2)"), names)
    }

    @Test
    fun `a research runs its mode's workflow to a PDF whose sources are the search's pages`() {
        val ada = ada()
        val (ws, agent) = ada.readied(emptyList())
        val mode = ada.graphql("query(\$w: ID!) { researchModes(workspaceId: \$w) { id kind } }", mapOf("w" to ws)).path("researchModes")
            .values().first { it.path("kind").asString() == "SHALLOW" }.path("id").asString()
        val id = ada.graphql("mutation(\$i: StartResearchInput!) { startResearch(input: \$i) { id } }", mapOf("i" to mapOf(
            "workspaceId" to ws, "question" to "How do honey bees survive winter?", "modeId" to mode, "agentId" to agent,
            "language" to "FORMAL", "outputFormat" to "PDF"))).path("startResearch").path("id").asString()
        val query = "query(\$id: ID!) { research(id: \$id) { status error fileName artifactId result sessions { stage } sources { url } } }"
        var research = ada.graphql(query, mapOf("id" to id)).path("research")
        // Polls while RUNNING: 240 rounds of 250 ms allow up to 60 seconds. Later rounds do
        // nothing once the status changes.
        repeat(240) { if (research.path("status").asString() == "RUNNING") { Thread.sleep(250); research = ada.graphql(query, mapOf("id" to id)).path("research") } }
        assertEquals("COMPLETED", research.path("status").asString(), research.toString())
        // There must be at least one source, and every one must be a page under the search
        // endpoint.
        assertTrue(research.path("sources").values().map { it.path("url").asString() }.let { urls -> urls.isNotEmpty() && urls.all { it.startsWith("${WebSearchStandIn.endpoint}/pages/") } })
        // The report is what the writer's agent wrote (in the research's own session), with the sources after it.
        assertTrue(research.path("sessions").values().any { it.path("stage").asString() == "WRITE" }, research.toString())
        // A result starting with "{" would be a raw JSON reply instead of the written report.
        assertTrue(research.path("result").asString().let { !it.startsWith("{") && it.contains("## Sources") }, research.toString())
        // "%PDF" is the header every PDF file starts with.
        assertTrue(ada.get("/api/artifacts/${research.path("artifactId").asString()}").body.startsWith("%PDF"))
        assertTrue(ada.graphql("mutation(\$id: ID!) { deleteResearch(id: \$id) }", mapOf("id" to id)).path("deleteResearch").asBoolean())
        // After deletion the research query answers null.
        assertTrue(ada.graphql(query, mapOf("id" to id)).path("research").isNull)
    }

    @Test
    fun `a completed research has nothing to restart, and one restarted from WRITE writes again on a new run it follows`() {
        val ada = ada()
        val (ws, agent) = ada.readied(emptyList())
        val mode = ada.graphql("query(\$w: ID!) { researchModes(workspaceId: \$w) { id kind } }", mapOf("w" to ws)).path("researchModes")
            .values().first { it.path("kind").asString() == "SHALLOW" }.path("id").asString()
        val id = ada.graphql("mutation(\$i: StartResearchInput!) { startResearch(input: \$i) { id } }", mapOf("i" to mapOf(
            "workspaceId" to ws, "question" to "Why do bees dance?", "modeId" to mode, "agentId" to agent,
            "language" to "FORMAL", "outputFormat" to "DOCUMENT"))).path("startResearch").path("id").asString()
        val query = "query(\$id: ID!) { research(id: \$id) { status executionId earlierExecutionIds } }"
        fun settled(): JsonNode {
            var research = ada.graphql(query, mapOf("id" to id)).path("research")
            repeat(240) { if (research.path("status").asString() == "RUNNING") { Thread.sleep(250); research = ada.graphql(query, mapOf("id" to id)).path("research") } }
            return research
        }
        val first = settled()
        assertEquals("COMPLETED", first.path("status").asString(), first.toString())
        // A completed research without fromStage has no stage to restart from.
        assertEquals("ResearchNothingToRestart", ada.graphql("mutation(\$id: ID!) { restartResearch(id: \$id) { status } }", mapOf("id" to id)).path("error").asString())

        val restart = ada.graphql("mutation(\$id: ID!) { restartResearch(id: \$id, fromStage: WRITE) { status } }", mapOf("id" to id))
        assertTrue(restart.has("restartResearch"), restart.toString())
        val again = settled()
        assertEquals("COMPLETED", again.path("status").asString(), again.toString())
        // The restart moves the first run's executionId into earlierExecutionIds, exactly once.
        assertEquals(listOf(first.path("executionId").asString()), again.path("earlierExecutionIds").values().map { it.asString() })
        val steps = ada.graphql("query(\$id: ID!) { workflowRun(id: \$id) { steps { nodeKey startedAt } } }", mapOf("id" to again.path("executionId").asString()))
            .path("workflowRun").path("steps").values().associate { it.path("nodeKey").asString() to !it.path("startedAt").isNull }
        // Maps each node key to whether the step started. In the new run gather never starts and
        // write does, so the restart skipped ahead to WRITE.
        assertEquals(false, steps["gather"], steps.toString())
        assertEquals(true, steps["write"], steps.toString())
    }

    @Test
    fun `the built-in tools answer in a chat, the HTTP tool only where the policy allows`() {
        val ada = ada()
        // Only URLs under the search endpoint's /pages/ path match; Regex.escape stops characters
        // in the endpoint from acting as pattern syntax.
        val allowed = "^${Regex.escape(WebSearchStandIn.endpoint)}/pages/.*"
        // "FETCH" is no HTTP method, so the rule is refused; the policy is then set with GET. It
        // takes no workspace and so applies to every test in this server.
        assertEquals("HttpToolRuleMethodUnknown", ada.graphql("mutation(\$u: String!) { setHttpToolPolicy(enabled: true, kind: ALLOW_LISTED, rules: [{url: \$u, methods: [\"FETCH\"]}]) { enabled } }",
            mapOf("u" to allowed)).path("error").asString())
        ada.graphql("mutation(\$u: String!) { setHttpToolPolicy(enabled: true, kind: ALLOW_LISTED, rules: [{url: \$u, methods: [\"GET\"]}]) { enabled } }", mapOf("u" to allowed))
        val (ws, agent) = ada.readied(listOf("http_request", "xml_query", "svg_draw", "sheet_read"))
        val chat = ada.graphql("mutation(\$w: ID!, \$a: ID!) { startChat(input: {workspaceId: \$w, agentId: \$a}) { id } }", mapOf("w" to ws, "a" to agent)).path("startChat").path("id").asString()
        fun said(text: String) = ada.post("/api/chats/$chat/stream", mapOf("text" to text)).body
        assertTrue(said("http_request {\"url\": \"${WebSearchStandIn.endpoint}/pages/winter.html\"}").contains("shiver their flight muscles"))
        // The model endpoint matches no rule, so the request is refused.
        assertTrue(said("http_request {\"url\": \"${ModelStandIn.endpoint}/v1/models\"}").contains("not on this installation's HTTP allow list"))
        assertTrue(said("web_search {\"query\": \"pollination\"}").contains("pages/pollination.html"))
        val draw = said("svg_draw {\"svg\": \"<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'><rect width='4' height='4'/></svg>\", \"format\": \"svg\", \"show\": true}")
        // Picks the stored drawing's key out of the reply for xml_query to open.
        val drawn = Regex("drawing\\.[a-z0-9]+\\.svg").find(draw)?.value
        // Counts rect elements under the svg prefix; the drawing holds one.
        val asked = said("xml_query {\"key\": \"$drawn\", \"xpath\": \"count(//svg:rect)\"}")
        // The tool's JSON sits inside a string in the stream body, hence the escaped quotes.
        assertTrue(asked.contains("{\\\"value\\\":1}"), draw + asked)
        val csv = ada.upload("/api/workspaces/$ws/attachments", "files", "hives.csv", "text/csv", "name,count\nbees,3\nwasps,5\n".toByteArray())
        val attachment = csv.json.path("attachments").path(0).path("id").asString()
        // The attachment is both named as the tool's key "attachment.<id>" and sent along in
        // attachmentIds.
        val read = ada.post("/api/chats/$chat/stream", mapOf("text" to "sheet_read {\"key\": \"attachment.$attachment\"}", "attachmentIds" to listOf(attachment))).body
        // The CSV has three lines, the header among them, and the reply reports 3.
        assertTrue(read.contains("\\\"totalRows\\\":3"), read)
    }

    @Test
    fun `a workflow's ACTION node draws an SVG as a PNG through the built-in svg_toPng`() {
        val ada = ada()
        val ws = ada.workspace()
        // Finds svg_toPng by trying function ids 1 to 50. first throws if no built-in with that
        // name lies in that range.
        val toPng = (1..50).first { ada.graphql("query(\$id: ID!) { function(id: \$id) { name } }", mapOf("id" to it)).path("function").path("name").asString() == "svg_toPng" }
        val action = ada.graphql("mutation(\$in: CreateActionInput!) { createAction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "Draw",
            "subtype" to "FUNCTION", "functionId" to toPng, "mappings" to listOf(mapOf("argument" to "svg", "expression" to "trigger.svg"))))).path("createAction").path("id").asString()
        val wf = ada.graphql("mutation(\$w: ID!) { createWorkflow(input: {workspaceId: \$w, name: \"Draw\"}) { id } }", mapOf("w" to ws)).path("createWorkflow").path("id").asString()
        ada.graphql("mutation(\$w: ID!, \$f: ID!, \$g: WorkflowGraphInput!) { saveWorkflowGraph(workspaceId: \$w, workflowId: \$f, graph: \$g) { revision } }", mapOf("w" to ws, "f" to wf,
            "g" to mapOf("edges" to emptyList<Any>(), "nodes" to listOf(mapOf("key" to "draw", "kind" to "ACTION", "name" to "Draw", "actionId" to action, "outputName" to "drawn", "x" to 0, "y" to 0,
                "mappings" to listOf(mapOf("name" to "width", "expression" to "8", "mode" to "VALUE")))))))
        val id = ada.graphql("mutation(\$w: ID!, \$f: ID!, \$i: String) { runWorkflow(workspaceId: \$w, workflowId: \$f, input: \$i, draft: true) { id } }", mapOf("w" to ws, "f" to wf,
            "i" to "{\"svg\": \"<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'><rect width='4' height='4'/></svg>\"}")).path("runWorkflow").path("id").asString()
        val query = "query(\$id: ID!) { workflowRun(id: \$id) { status error steps { output } } }"
        var run = ada.graphql(query, mapOf("id" to id)).path("workflowRun")
        // 120 rounds of 250 ms allow up to 30 seconds for the run.
        repeat(120) { if (run.path("status").asString() == "RUNNING") { Thread.sleep(250); run = ada.graphql(query, mapOf("id" to id)).path("workflowRun") } }
        assertEquals("COMPLETED", run.path("status").asString(), run.toString())
        assertTrue(run.path("steps").path(0).path("output").asString().contains("\"width\":8"), run.toString())
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            JdkXmlParsers.prefer() // as the program does before Spring starts
            // A fresh temporary directory per context keeps data from earlier runs out.
            val data = Files.createTempDirectory("orknux-research")
            registry.add("ORKNUX_DATA") { data.toString() }
            // Points the search engine at WebSearchStandIn.endpoint, whose pages the assertions
            // expect as sources.
            registry.add("orknux.search.tavily-url") { WebSearchStandIn.endpoint }
            StandInDirectory.register(registry)
        }
    }
}

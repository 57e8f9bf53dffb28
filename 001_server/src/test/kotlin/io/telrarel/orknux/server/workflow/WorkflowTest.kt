package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import javax.imageio.ImageIO
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.JsonNode

/** Workflows as a client builds and runs them over GraphQL and REST, with agents and decisions on the model stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkflowTest {

    @LocalServerPort var port = 0

    @Autowired lateinit var pictures: ExecutionPictureRepository
    @Autowired lateinit var pictureBin: PictureBin
    @Autowired lateinit var store: AttachmentStore

    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /** A workspace with a chat model on the stand-in and an agent answering with it: (workspace, model, agent). */
    private fun workspace(ada: Caller): Triple<String, String, String> {
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Flows ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Writer\", type: LLM, systemPrompt: \"Writes.\"}) { id } }",
            mapOf("w" to ws)).path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to agent, "in" to mapOf("name" to "Writer", "modelId" to model)))
        return Triple(ws, model, agent)
    }

    private fun workflow(ada: Caller, ws: String, name: String) =
        ada.graphql("mutation(\$in: CreateWorkflowInput!) { createWorkflow(input: \$in) { workflowId } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to name)))
            .path("createWorkflow").path("workflowId").asString()

    private fun save(ada: Caller, ws: String, wf: String, nodes: List<Map<String, Any?>>, edges: List<Map<String, Any?>> = emptyList(), viewer: String? = null) =
        ada.graphql("mutation(\$w: ID!, \$f: ID!, \$g: WorkflowGraphInput!) { saveWorkflowGraph(workspaceId: \$w, workflowId: \$f, graph: \$g) { revision problems { message } } }",
            mapOf("w" to ws, "f" to wf, "g" to mapOf("nodes" to nodes, "edges" to edges, "viewer" to viewer)))

    private fun publish(ada: Caller, ws: String, wf: String) =
        ada.graphql("mutation(\$w: ID!, \$f: ID!) { publishWorkflow(workspaceId: \$w, workflowId: \$f) { status } }", mapOf("w" to ws, "f" to wf))

    private fun run(ada: Caller, ws: String, wf: String, input: String, draft: Boolean = false) =
        ada.graphql("mutation(\$w: ID!, \$f: ID!, \$i: String, \$d: Boolean) { runWorkflow(workspaceId: \$w, workflowId: \$f, input: \$i, draft: \$d) { id status } }",
            mapOf("w" to ws, "f" to wf, "i" to input, "d" to draft))

    /** The run once it has ended, with its steps and log. */
    private fun ended(ada: Caller, id: String): JsonNode {
        repeat(600) {
            val run = ada.graphql("query(\$id: ID!) { workflowRun(id: \$id) { status output error steps { nodeKey status output error branch calledRunId } log { nodeKey text } } }",
                mapOf("id" to id)).path("workflowRun")
            if (run.path("status").asString() != "RUNNING") return run
            Thread.sleep(100)
        }
        error("run $id did not end")
    }

    private fun node(key: String, kind: String, vararg fields: Pair<String, Any?>) = mapOf("key" to key, "kind" to kind, "name" to key, "x" to 0, "y" to 0) + fields
    private fun ref(name: String, expression: String) = mapOf("name" to name, "expression" to expression, "mode" to "REFERENCE")
    private fun value(name: String, expression: String) = mapOf("name" to name, "expression" to expression, "mode" to "VALUE")
    private fun steps(run: JsonNode) = run.path("steps").values().associateBy { it.path("nodeKey").asString() }

    /** A condition on n being over ten; its id. */
    private fun bigCondition(ada: Caller, ws: String) =
        ada.graphql("mutation(\$in: CreateConditionInput!) { createCondition(input: \$in) { id expression } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Big", "type" to "VALUE", "check" to "GREATER_THAN", "values" to listOf("10"))))
            .path("createCondition").path("id").asString()

    @Test
    fun `a workflow of conditions, an agent, a decision, an object and a called workflow runs to its end`() {
        val ada = ada()
        val (ws, model, agent) = workspace(ada)
        val child = workflow(ada, ws, "Child")
        save(ada, ws, child, listOf(node("echo", "OBJECT", "outputName" to "child", "mappings" to listOf(ref("got", "trigger.n")))))
        assertEquals("PUBLISHED", publish(ada, ws, child).path("publishWorkflow").path("status").asString())
        val big = bigCondition(ada, ws)
        val double = ada.graphql("mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "double",
            "language" to "TYPESCRIPT", "typescript" to "// double", "source" to "export default function main(x) { return x * 2 }", "returnType" to "NUMBER",
            "params" to listOf(mapOf("name" to "x", "type" to "NUMBER"))))).path("createFunction").path("id").asString()
        val action = ada.graphql("mutation(\$in: CreateActionInput!) { createAction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "Double it",
            "subtype" to "FUNCTION", "functionId" to double, "mappings" to listOf(mapOf("argument" to "x", "expression" to "trigger.n"))))).path("createAction").path("id").asString()

        val parent = workflow(ada, ws, "Parent")
        val saved = save(ada, ws, parent, listOf(
            node("start", "OBJECT", "outputName" to "start", "mappings" to listOf(ref("n", "trigger.n"), value("who", "\"{{trigger.who}}\""))),
            node("gate", "CONDITION", "conditionId" to big, "mappings" to listOf(ref("value", "start.n"))),
            node("ask", "AGENT", "agentId" to agent, "outputName" to "answer", "mappings" to listOf(value("prompt", "hello from {{start.who}}"))),
            node("decide", "DECISION", "decisionModelId" to model, "outputName" to "verdict", "decisionBranchQuestion" to "done", "decisionThreshold" to 0.7,
                "decisionQuestions" to listOf(mapOf("key" to "done", "kind" to "NOUL", "instructions" to "Is it done?"))),
            node("call", "WORKFLOW", "calledWorkflowId" to child, "outputName" to "called", "mappings" to listOf(ref("n", "start.n"))),
            node("small", "OBJECT", "mappings" to listOf(value("size", "\"small\""))),
            node("twice", "ACTION", "actionId" to action, "outputName" to "doubled"),
        ), listOf(
            mapOf("source" to "call", "target" to "twice"),
            mapOf("source" to "start", "target" to "gate"),
            mapOf("source" to "gate", "target" to "ask", "branch" to "YES"),
            mapOf("source" to "gate", "target" to "small", "branch" to "NO"),
            mapOf("source" to "ask", "target" to "decide"),
            mapOf("source" to "decide", "target" to "call", "branch" to "UNSURE"),
        ))
        assertEquals(1, saved.path("saveWorkflowGraph").path("revision").asInt())
        publish(ada, ws, parent)

        val run = ended(ada, run(ada, ws, parent, "{\"n\": 42, \"who\": \"Ada\"}").path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", run.path("status").asString(), run.toString())
        val steps = steps(run)
        assertEquals("YES", steps.getValue("gate").path("branch").asString())
        assertEquals("SKIPPED", steps.getValue("small").path("status").asString())
        assertTrue(steps.getValue("ask").path("output").asString().contains("Ada from hello"), "the agent answered through the stand-in")
        // The stand-in answers no decision question, so the run leaves by the unsure edge.
        assertEquals("UNSURE", steps.getValue("decide").path("branch").asString())
        assertNotNull(steps.getValue("call").path("calledRunId").asString())
        assertTrue(run.path("output").asString().contains("\"called\":{\"child\":{\"got\":42}}"), run.path("output").asString())
        assertTrue(run.path("output").asString().endsWith("\"doubled\":84}"), "the ACTION node ran its function: ${run.path("output").asString()}")
        assertTrue(run.path("log").values().any { it.path("text").asString() == "Call child started Child (run #${steps.getValue("call").path("calledRunId").asString()})" || it.path("text").asString().startsWith("call started Child") })
    }

    @Test
    fun `a cyclic or empty graph is refused, and a run waiting to try again is stopped`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val empty = workflow(ada, ws, "Empty")
        assertEquals("WorkflowGraphEmpty", publish(ada, ws, empty).path("error").asString())
        val cyclic = workflow(ada, ws, "Cyclic")
        save(ada, ws, cyclic, listOf(node("a", "OBJECT"), node("b", "OBJECT")), listOf(mapOf("source" to "a", "target" to "b"), mapOf("source" to "b", "target" to "a")))
        assertTrue(publish(ada, ws, cyclic).has("error"))
        assertTrue(run(ada, ws, cyclic, "{}", draft = true).has("error"))

        // The called workflow was never published, so the call fails and waits a minute to try again.
        val never = workflow(ada, ws, "Never published")
        val waiting = workflow(ada, ws, "Waiting")
        save(ada, ws, waiting, listOf(node("call", "WORKFLOW", "calledWorkflowId" to never, "retryAttempts" to 3, "retryBackoffSeconds" to 60)))
        val id = run(ada, ws, waiting, "{}", draft = true).path("runWorkflow").path("id").asString()
        Thread.sleep(500)
        val stopped = ada.graphql("mutation(\$id: ID!) { stopWorkflowRun(id: \$id) { status error steps { status error } } }", mapOf("id" to id)).path("stopWorkflowRun")
        assertEquals("STOPPED", stopped.path("status").asString())
        assertEquals("WAITING", stopped.path("steps").path(0).path("status").asString(), stopped.toString())
    }

    @Test
    fun `a schedule and a webhook fire runs, and a condition's check decides the branch`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val big = bigCondition(ada, ws)
        val order = ada.graphql("mutation(\$in: CreateObjectInput!) { createObject(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Order", "properties" to listOf(mapOf("name" to "n", "kind" to "NUMBER")))))
            .path("createObject").path("id").asString()
        val gate = workflow(ada, ws, "Gate")
        save(ada, ws, gate, listOf(
            node("gate", "CONDITION", "conditionId" to big, "mappings" to listOf(ref("value", "trigger.n"))),
            node("big", "OBJECT", "mappings" to listOf(value("size", "\"big\""))),
            node("small", "OBJECT", "mappings" to listOf(value("size", "\"small\""))),
        ), listOf(mapOf("source" to "gate", "target" to "big", "branch" to "YES"), mapOf("source" to "gate", "target" to "small", "branch" to "NO")))
        publish(ada, ws, gate)

        val hook = ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id event } }",
            mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to gate, "name" to "Hook", "type" to "WEBHOOK", "webhookPath" to "orders/$ws", "objectId" to order)))
        assertEquals("POST /api/webhooks/orders/$ws", hook.path("createTrigger").path("event").asString())
        assertEquals(422, ada.post("/api/webhooks/orders/$ws", mapOf("n" to "many")).status)
        val fired = ada.post("/api/webhooks/orders/$ws", mapOf("n" to 99))
        assertEquals(202, fired.status)
        assertEquals("{\"size\":\"big\"}", ended(ada, fired.json.path("runId").asString()).path("output").asString())

        // Every minute: db-scheduler's tick, started with the server, fires it when the minute comes round.
        ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to gate, "name" to "Minutely", "type" to "SCHEDULED", "cron" to "* * * * *", "payload" to "{\"n\": 3}")))
        var scheduled = emptyList<JsonNode>()
        repeat(1200) {
            if (scheduled.isEmpty()) {
                Thread.sleep(100)
                scheduled = ada.graphql("query(\$w: ID!, \$f: ID!) { workflowRuns(workspaceId: \$w, workflowId: \$f) { id trigger } }", mapOf("w" to ws, "f" to gate))
                    .path("workflowRuns").values().filter { it.path("trigger").asString() == "SCHEDULE" }
            }
        }
        assertTrue(scheduled.isNotEmpty(), "no scheduled run within two minutes")
        assertEquals("{\"size\":\"small\"}", ended(ada, scheduled.first().path("id").asString()).path("output").asString())
        assertEquals("bad cron", ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Bad", "type" to "SCHEDULED", "cron" to "every night"))).path("error").asString().let { if (it.isNotEmpty()) "bad cron" else it })
    }

    @Test
    fun `an object made with properties holds a node's output to its shape`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val person = ada.graphql("mutation(\$in: CreateObjectInput!) { createObject(input: \$in) { id propertyCount } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Person", "properties" to listOf(mapOf("name" to "name", "kind" to "STRING"), mapOf("name" to "age", "kind" to "NUMBER")))))
            .path("createObject")
        assertEquals(2, person.path("propertyCount").asInt())
        val check = ada.graphql("query(\$id: ID!) { checkObject(id: \$id, json: \"{\\\"name\\\": \\\"Ada\\\"}\") { valid message } }", mapOf("id" to person.path("id").asString())).path("checkObject")
        assertEquals("age is missing", check.path("message").asString())

        val shaped = workflow(ada, ws, "Shaped")
        save(ada, ws, shaped, listOf(node("make", "OBJECT", "outputName" to "who", "outputObjectId" to person.path("id").asString(),
            "mappings" to listOf(ref("name", "trigger.name"), ref("age", "trigger.age")))))
        val good = ended(ada, run(ada, ws, shaped, "{\"name\": \"Ada\", \"age\": 36}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", good.path("status").asString())
        val bad = ended(ada, run(ada, ws, shaped, "{\"name\": \"Ada\", \"age\": \"old\"}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("FAILED", bad.path("status").asString())
        assertEquals("make: its output is not of the shape it gives: age is not a number", bad.path("error").asString())
        // The failed run is recorded for the error report.
        val report = "query(\$f: UsageReportFilter) { errorReport(filter: \$f, source: RUN) { rows { subject message } } }"
        fun failed() = ada.graphql(report, mapOf("f" to mapOf("workspaceId" to ws))).path("errorReport").path("rows").values().map { "${it.path("subject").asString()}: ${it.path("message").asString()}" }
        repeat(50) { if (failed().isEmpty()) Thread.sleep(100) }
        assertEquals(listOf("Shaped: make: its output is not of the shape it gives: age is not a number"), failed())
    }

    @Test
    fun `a saved artifact is uploaded, replaced and downloaded`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val http = HttpClient.newBuilder().cookieHandler(java.net.CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.ofString())
        fun upload(path: String, name: String, text: String): String {
            val body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/plain\r\n\r\n$text\r\n--b--\r\n"
            return http.send(HttpRequest.newBuilder(URI("http://localhost:$port$path")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()
        }
        val kept = upload("/api/workspaces/$ws/artifacts", "notes.txt", "first words")
        val key = Regex("\"id\":\"(SAVED-\\d+)\"").find(kept)!!.groupValues[1]
        val download = Regex("\"download\":\"([^\"]+)\"").find(kept)!!.groupValues[1]
        assertEquals("first words", ada.get(download).body)
        assertTrue(upload("/api/workspaces/$ws/artifacts/$key", "notes.md", "second words").contains("\"name\":\"notes.md\""))
        assertEquals("second words", ada.get(download).body)
        assertEquals(404, ada.get("/api/artifacts/999999").status)
    }

    @Test
    fun `two viewers of a workflow see each other's pointers and the saves`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val wf = workflow(ada, ws, "Shared")
        val http = HttpClient.newBuilder().cookieHandler(java.net.CookieManager()).build()
        http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/session")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"ada-password\"}")).build(), HttpResponse.BodyHandlers.ofString())
        fun watch(viewer: String): LinkedBlockingQueue<String> {
            val lines = LinkedBlockingQueue<String>()
            http.sendAsync(HttpRequest.newBuilder(URI("http://localhost:$port/api/workspaces/$ws/workflows/$wf/live?viewer=$viewer")).build(),
                HttpResponse.BodyHandlers.ofLines()).thenAccept { it.body().forEach(lines::put) }
            return lines
        }
        fun waitFor(lines: LinkedBlockingQueue<String>, event: String): String {
            while (true) {
                val line = lines.poll(10, TimeUnit.SECONDS) ?: error("no $event frame came")
                if (line == "event: $event") return lines.poll(10, TimeUnit.SECONDS)!!
            }
        }
        val a = watch("tab-a")
        val b = watch("tab-b")
        waitFor(a, "hello")
        waitFor(b, "hello")
        Thread.sleep(300)
        assertEquals(204, ada.post("/api/workspaces/$ws/workflows/$wf/live/pointer", mapOf("viewer" to "tab-a", "x" to 4.0, "y" to 2.0)).status)
        assertTrue(waitFor(b, "pointer").contains("\"viewer\":\"tab-a\""))
        save(ada, ws, wf, listOf(node("only", "OBJECT")), viewer = "tab-a")
        assertTrue(waitFor(a, "graph").contains("\"revision\":1"))
        assertTrue(waitFor(b, "graph").contains("\"viewer\":\"tab-a\""))
    }

    @Test
    fun `a taken user name, a taken variable name and a role in use are refused by name`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val name = "carol${System.nanoTime()}"
        val user = "mutation(\$in: UserInput!) { createUser(input: \$in, password: \"long-enough-password\") { id } }"
        val role = ada.graphql("mutation { createRole(input: {name: \"Readers $name\"}) { id } }").path("createRole").path("id").asString()
        ada.graphql(user, mapOf("in" to mapOf("username" to name, "roleIds" to listOf(role))))
        assertEquals("UserNameTaken", ada.graphql(user, mapOf("in" to mapOf("username" to name))).path("error").asString())
        assertEquals("RoleInUse", ada.graphql("mutation(\$id: ID!) { deleteRole(id: \$id) }", mapOf("id" to role)).path("error").asString())

        val catalog = ada.graphql("mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws)).path("createVariableCatalog").path("id").asString()
        val variable = "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }"
        val token = mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "API_TOKEN", "type" to "STRING", "value" to "s3cret"))
        ada.graphql(variable, token)
        assertEquals("VariableNameTaken", ada.graphql(variable, token).path("error").asString())
    }

    @Test
    fun `an IMAGE node draws the run's picture, which the recycle bin gives back to the run`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Pictures\", type: OPENAI, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val drawer = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Drawer\", modelId: \"tiny-chat\", kind: IMAGE}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to drawer))
        val wf = workflow(ada, ws, "Poster")
        save(ada, ws, wf, listOf(node("draw", "IMAGE", "imageModelId" to drawer, "imageSize" to "32x24", "outputName" to "poster",
            "mappings" to listOf(value("prompt", "a fox named {{trigger.who}}")))))

        val run = ended(ada, run(ada, ws, wf, "{\"who\": \"Ada\"}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", run.path("status").asString(), run.toString())
        val key = tools.jackson.databind.ObjectMapper().readTree(run.path("output").asString()).path("poster").path("picture").asString()
        val picture = pictures.findById(key.removePrefix("IMAGE-").toLong()).get()
        assertEquals("a fox named Ada", picture.prompt)
        assertEquals(32 to 24, store.open(picture.location).use { ImageIO.read(it) }.let { it.width to it.height })

        pictureBin.bin(picture)
        pictures.delete(picture)
        val entry = ada.graphql("query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind } } }", mapOf("w" to ws))
            .path("recycleBin").path("content").values().single { it.path("kind").asString() == "IMAGE" }
        assertTrue(ada.graphql("mutation(\$id: ID!) { restoreRecycleBinEntry(id: \$id) }", mapOf("id" to entry.path("id").asString())).path("restoreRecycleBinEntry").asBoolean())
        val back = pictures.findAll().single { it.executionId == picture.executionId }
        assertEquals("draw|${picture.sizeBytes}", "${back.nodeKey}|${back.sizeBytes}")
    }

    companion object {
        private val data = Files.createTempDirectory("orknux-workflow-data")

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

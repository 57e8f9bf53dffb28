package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.connector.connection.ConnectionType
import io.telrarel.orknux.connector.connection.WorkspaceConnection
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.design.DesignImageRepository
import io.telrarel.orknux.server.design.WireframeTest
import io.telrarel.orknux.server.integration.IntegrationStandIns
import io.telrarel.orknux.server.model.ModelStandIn
import io.telrarel.orknux.workflow.execution.ExecutionEngine
import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.StepStatus
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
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

    /**
     * With RANDOM_PORT, Spring fills this with the port the server really listens on. Caller sends
     * every request there.
     */
    @LocalServerPort var port = 0

    @Autowired lateinit var connections: WorkspaceConnectionRepository
    @Autowired lateinit var pictures: ExecutionPictureRepository
    @Autowired lateinit var designImages: DesignImageRepository
    @Autowired lateinit var store: AttachmentStore
    @Autowired lateinit var engine: ExecutionEngine
    @Autowired lateinit var executions: WorkflowExecutionRepository
    @Autowired lateinit var executionSteps: ExecutionStepRepository

    /**
     * Each test signs in afresh and stops at once if sign-in does not answer 200.
     */
    private fun ada() = Caller(port).also { assertEquals(200, it.signIn("ada", "ada-password").status) }

    /** A workspace with a chat model on the stand-in and an agent answering with it: (workspace, model, agent). */
    private fun workspace(ada: Caller): Triple<String, String, String> {
        // The nanoTime suffix keeps workspace names apart, since every test shares one server and
        // database.
        val ws = ada.graphql("mutation(\$n: String!) { createWorkspace(input: {name: \$n}) { id } }", mapOf("n" to "Flows ${System.nanoTime()}"))
            .path("createWorkspace").path("id").asString()
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        // The model is enabled before the agent is given it.
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to model))
        val agent = ada.graphql("mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Writer\", type: LLM, systemPrompt: \"Writes.\"}) { id } }",
            mapOf("w" to ws)).path("createAgent").path("id").asString()
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to agent, "in" to mapOf("name" to "Writer", "modelId" to model)))
        return Triple(ws, model, agent)
    }

    private fun workflow(ada: Caller, ws: String, name: String) =
        ada.graphql("mutation(\$in: CreateWorkflowInput!) { createWorkflow(input: \$in) { workflowId } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to name)))
            .path("createWorkflow").path("workflowId").asString()

    /**
     * The viewer is passed so that other live viewers see who saved. The live-pointer test checks
     * this.
     */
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
        // 600 polls of 100 ms give a run about a minute to end.
        repeat(600) {
            val run = ada.graphql("query(\$id: ID!) { workflowRun(id: \$id) { status output error steps { nodeKey status input output error branch calledRunId } log { nodeKey text } } }",
                mapOf("id" to id)).path("workflowRun")
            // Any status other than RUNNING counts as ended, so STOPPED and FAILED runs are
            // returned too.
            if (run.path("status").asString() != "RUNNING") return run
            Thread.sleep(100)
        }
        error("run $id did not end")
    }

    /**
     * Every node sits at 0,0 because no test checks where nodes are placed.
     */
    private fun node(key: String, kind: String, vararg fields: Pair<String, Any?>) = mapOf("key" to key, "kind" to kind, "name" to key, "x" to 0, "y" to 0) + fields
    /**
     * A REFERENCE mapping passes the value at a path as it is, so trigger.n stays the number 42.
     */
    private fun ref(name: String, expression: String) = mapOf("name" to name, "expression" to expression, "mode" to "REFERENCE")
    /**
     * A VALUE mapping is text whose {{...}} placeholders are filled from the run. Quotes inside it
     * make a string, as in "\"small\"".
     */
    private fun value(name: String, expression: String) = mapOf("name" to name, "expression" to expression, "mode" to "VALUE")
    /**
     * associateBy keeps the last step for each key, so a node that ran more than once shows only
     * its final step.
     */
    private fun steps(run: JsonNode) = run.path("steps").values().associateBy { it.path("nodeKey").asString() }

    /** A condition on n being over ten; its id. */
    private fun bigCondition(ada: Caller, ws: String) =
        ada.graphql("mutation(\$in: CreateConditionInput!) { createCondition(input: \$in) { id expression } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Big", "type" to "VALUE", "check" to "GREATER_THAN", "values" to listOf("10"))))
            .path("createCondition").path("id").asString()

    @Test
    fun `two runs whose agent steps share a session take their turns in it one at a time`() {
        val ada = ada()
        val (ws, _, agent) = workspace(ada)
        // The slow endpoint keeps the first turn in progress long enough for the second run to
        // reach the same session.
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Slow\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.slowEndpoint)).path("createModelProvider").path("id").asString()
        val slow = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Slow\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to slow))
        ada.graphql("mutation(\$id: ID!, \$in: UpdateAgentInput!) { updateAgent(id: \$id, input: \$in) { id } }", mapOf("id" to agent, "in" to mapOf("name" to "Writer", "modelId" to slow)))
        val wf = workflow(ada, ws, "Shared")
        save(ada, ws, wf, listOf(node("ask", "AGENT", "agentId" to agent, "outputName" to "answer",
            "mappings" to listOf(value("prompt", "{{trigger.said}}"), value("sessionKey", "shared")))))
        publish(ada, ws, wf)
        // The two runs are started back to back, before either ends.
        val runs = listOf("one two three", "four five").map { run(ada, ws, wf, "{\"said\": \"$it\"}").path("runWorkflow").path("id").asString() }
        // The turn that waited read the other's question and answer before its own.
        val read = runs.map { steps(ended(ada, it)).getValue("ask").path("output").asString().let { out -> Regex("I read (\\d+)").find(out)?.groupValues?.get(1) ?: out } }
        // The counts are sorted because the test does not fix which run takes the session first.
        assertEquals(listOf("3", "5"), read.sorted())
    }

    @Test
    fun `a workflow of conditions, an agent, a decision, an object and a called workflow runs to its end`() {
        val ada = ada()
        val (ws, model, agent) = workspace(ada)
        val child = workflow(ada, ws, "Child")
        // The child echoes trigger.n back as `got`, so the parent's output holds called.child.got.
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
        // The first save of a new workflow's graph is revision 1.
        assertEquals(1, saved.path("saveWorkflowGraph").path("revision").asInt())
        publish(ada, ws, parent)

        // n is 42, so the gate takes YES and `small` is skipped, and the action doubles 42 to 84.
        val run = ended(ada, run(ada, ws, parent, "{\"n\": 42, \"who\": \"Ada\"}").path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", run.path("status").asString(), run.toString())
        val steps = steps(run)
        assertEquals("YES", steps.getValue("gate").path("branch").asString())
        assertEquals("SKIPPED", steps.getValue("small").path("status").asString())
        // The prompt "hello from Ada" comes back from ModelStandIn with its words in reverse
        // order.
        assertTrue(steps.getValue("ask").path("output").asString().contains("Ada from hello"), "the agent answered through the stand-in")
        // The stand-in answers no decision question, so the run leaves by the unsure edge.
        assertEquals("UNSURE", steps.getValue("decide").path("branch").asString())
        assertNotNull(steps.getValue("call").path("calledRunId").asString())
        // The called run's output is nested under the caller's outputName, then under the child's
        // own outputName.
        assertTrue(run.path("output").asString().contains("\"called\":{\"child\":{\"got\":42}}"), run.path("output").asString())
        assertTrue(run.path("output").asString().endsWith("\"doubled\":84}"), "the ACTION node ran its function: ${run.path("output").asString()}")
        // Either form of the log line is accepted.
        assertTrue(run.path("log").values().any { it.path("text").asString() == "Call child started Child (run #${steps.getValue("call").path("calledRunId").asString()})" || it.path("text").asString().startsWith("call started Child") })
    }

    @Test
    fun `a cyclic or empty graph is refused, and a run waiting to try again is stopped`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val empty = workflow(ada, ws, "Empty")
        // A workflow that was created and never saved has no nodes to publish.
        assertEquals("WorkflowGraphEmpty", publish(ada, ws, empty).path("error").asString())
        val cyclic = workflow(ada, ws, "Cyclic")
        save(ada, ws, cyclic, listOf(node("a", "OBJECT"), node("b", "OBJECT")), listOf(mapOf("source" to "a", "target" to "b"), mapOf("source" to "b", "target" to "a")))
        assertTrue(publish(ada, ws, cyclic).has("error"))
        // A cycle is refused even for a draft run, not only at publishing.
        assertTrue(run(ada, ws, cyclic, "{}", draft = true).has("error"))

        // The called workflow was never published, so the call fails and waits a minute to try again.
        val never = workflow(ada, ws, "Never published")
        val waiting = workflow(ada, ws, "Waiting")
        // The call node waits out a 3600-second backoff with full jitter, so the run is still
        // waiting when it is stopped.
        save(ada, ws, waiting, listOf(node("call", "WORKFLOW", "calledWorkflowId" to never, "retryAttempts" to 3, "retryBackoffSeconds" to 3600, "retryJitter" to 1.0)))
        val id = run(ada, ws, waiting, "{}", draft = true).path("runWorkflow").path("id").asString()
        // The 500 ms wait lets the first attempt fail and the step move to WAITING before the
        // stop.
        Thread.sleep(500)
        val stopped = ada.graphql("mutation(\$id: ID!) { stopWorkflowRun(id: \$id) { status error steps { status error } } }", mapOf("id" to id)).path("stopWorkflowRun")
        assertEquals("STOPPED", stopped.path("status").asString())
        assertEquals("WAITING", stopped.path("steps").path(0).path("status").asString(), stopped.toString())
        // Full jitter takes a random part off the hour's backoff.
        assertTrue(ended(ada, id).path("log").values().none { it.path("text").asString().endsWith("trying again in 3600s") })
    }

    @Test
    fun `an earlier publication is published again, and another workflow's is refused`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val wf = workflow(ada, ws, "Restored")
        for (key in listOf("first", "second")) {
            save(ada, ws, wf, listOf(node(key, "OBJECT", "mappings" to listOf(value("n", "1")))))
            publish(ada, ws, wf)
        }
        fun publications() = ada.graphql("query(\$w: ID!, \$f: ID!) { workflowPublications(workspaceId: \$w, workflowId: \$f) { id restoredFromId } }",
            mapOf("w" to ws, "f" to wf)).path("workflowPublications").values()
        // Publications are listed newest first, so last() is the first publication and first() is
        // the newest.
        val first = publications().last().path("id").asString()
        val restore = "mutation(\$w: ID!, \$f: ID!, \$p: ID!) { restoreWorkflowPublication(workspaceId: \$w, workflowId: \$f, publicationId: \$p) { id } }"
        ada.graphql(restore, mapOf("w" to ws, "f" to wf, "p" to first))
        // Restoring adds a new publication at the head that records which one it came from.
        assertEquals(first, publications().first().path("restoredFromId").asString())
        // Only the node `first` ran, so the restored graph is the one that runs now.
        assertEquals(setOf("first"), steps(ended(ada, run(ada, ws, wf, "{}").path("runWorkflow").path("id").asString())).keys)
        // A publication id from one workflow is not found under another.
        assertEquals("WorkflowPublicationNotFound", ada.graphql(restore, mapOf("w" to ws, "f" to workflow(ada, ws, "Other"), "p" to first)).path("error").asString())
    }

    @Test
    fun `a node repeats as often as it is set to, and one running past its timeout is retried within its budget`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val slow = ada.graphql("mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to "slow",
            "language" to "TYPESCRIPT", "typescript" to "// slow", "source" to "export default function main() { const t = Date.now(); while (Date.now() - t < 4000) {} return 1 }",
            "returnType" to "NUMBER"))).path("createFunction").path("id").asString()
        val action = action(ada, mapOf("workspaceId" to ws, "name" to "Slow", "subtype" to "FUNCTION", "functionId" to slow))
        val wf = workflow(ada, ws, "Repeats")
        save(ada, ws, wf, listOf(node("again", "OBJECT", "repeatTimes" to 3, "mappings" to listOf(value("n", "1"))),
            node("slow", "ACTION", "actionId" to action, "timeoutSeconds" to 1, "retryAttempts" to 3, "retryBackoffSeconds" to 1, "retryBudgetSeconds" to 1)),
            listOf(mapOf("source" to "again", "target" to "slow")))
        val run = ended(ada, run(ada, ws, wf, "{}", draft = true).path("runWorkflow").path("id").asString())
        // With repeatTimes 3, the log counts the last round as 3 of 3.
        assertTrue(run.path("log").values().any { it.path("text").asString() == "again completed; repeating (3 of 3)" }, run.toString())
        assertEquals("slow: slow ran longer than its 1s; its retry budget of 1s is spent", run.path("error").asString(), run.toString())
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
        // "many" is not the NUMBER the Order object asks for, so the webhook answers 422 and no
        // run starts.
        assertEquals(422, ada.post("/api/webhooks/orders/$ws", mapOf("n" to "many")).status)
        val fired = ada.post("/api/webhooks/orders/$ws", mapOf("n" to 99))
        assertEquals(202, fired.status)
        // n is 99, which is over 10, so the output comes from the YES branch.
        assertEquals("{\"size\":\"big\"}", ended(ada, fired.json.path("runId").asString()).path("output").asString())

        // Every minute: db-scheduler's tick, started with the server, fires it when the minute comes round.
        ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to gate, "name" to "Minutely", "type" to "SCHEDULED", "cron" to "* * * * *", "payload" to "{\"n\": 3}")))
        var scheduled = emptyList<JsonNode>()
        // 1200 polls of 100 ms allow two minutes. repeat cannot stop early, so once a run is found
        // the remaining rounds do nothing.
        repeat(1200) {
            if (scheduled.isEmpty()) {
                Thread.sleep(100)
                scheduled = ada.graphql("query(\$w: ID!, \$f: ID!) { workflowRuns(workspaceId: \$w, workflowId: \$f) { id trigger } }", mapOf("w" to ws, "f" to gate))
                    .path("workflowRuns").values().filter { it.path("trigger").asString() == "SCHEDULE" }
            }
        }
        assertTrue(scheduled.isNotEmpty(), "no scheduled run within two minutes")
        assertEquals("{\"size\":\"small\"}", ended(ada, scheduled.first().path("id").asString()).path("output").asString())
        // Any non-empty error passes, because only the presence of a refusal is checked, not its
        // wording.
        assertEquals("bad cron", ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Bad", "type" to "SCHEDULED", "cron" to "every night"))).path("error").asString().let { if (it.isNotEmpty()) "bad cron" else it })
    }

    @Test
    fun `a step reached by the second of two branches into it is handed the condition's output, and a run left running is finished on resuming`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val wf = workflow(ada, ws, "Both ways")
        save(ada, ws, wf, listOf(node("gate", "CONDITION", "conditionId" to bigCondition(ada, ws), "outputName" to "big", "mappings" to listOf(ref("value", "trigger.n"))),
            node("after", "OBJECT", "mappings" to listOf(value("size", "\"any\"")))),
            listOf(mapOf("source" to "gate", "target" to "after", "branch" to "NO"), mapOf("source" to "gate", "target" to "after", "branch" to "YES")))
        val id = run(ada, ws, wf, "{\"n\": 42}", draft = true).path("runWorkflow").path("id").asString()
        val steps = steps(ended(ada, id))
        assertEquals(steps.getValue("gate").path("output").asString(), steps.getValue("after").path("input").asString(), steps.toString())

        // As if the server stopped while the step ran: on resuming, it runs again and the run ends.
        executions.save(executions.findById(id.toLong()).get().apply { status = ExecutionStatus.RUNNING })
        executionSteps.save(executionSteps.findByExecutionIdAndNodeKey(id.toLong(), "after")!!.apply { status = StepStatus.RUNNING })
        // resumeRunning is called directly, the way it would run on a restart.
        engine.resumeRunning()
        assertEquals("COMPLETED", ended(ada, id).path("status").asString())
    }

    /** A TypeScript function answering true or false; its id. */
    private fun predicate(ada: Caller, ws: String, name: String, source: String, vararg params: Pair<String, String>) =
        ada.graphql("mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "name" to name,
            "language" to "TYPESCRIPT", "typescript" to "// $name", "source" to source, "returnType" to "BOOLEAN",
            "params" to params.map { mapOf("name" to it.first, "type" to it.second) }))).path("createFunction").path("id").asString()

    @Test
    fun `a FUNCTION condition decides the branch by what its function answers`() {
        val ada = ada()
        val (ws) = workspace(ada)
        // The function's param is typed NUMBER so the mapped trigger.n reaches it as a number, and
        // 4 % 2 === 0.
        val even = predicate(ada, ws, "isEven", "export default function main(n) { return n % 2 === 0 }", "n" to "NUMBER")
        val condition = ada.graphql("mutation(\$in: CreateConditionInput!) { createCondition(input: \$in) { id functionName } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Even", "type" to "FUNCTION", "functionId" to even))).path("createCondition")
        assertEquals("isEven", condition.path("functionName").asString())
        val gate = workflow(ada, ws, "Parity")
        save(ada, ws, gate, listOf(
            node("gate", "CONDITION", "conditionId" to condition.path("id").asString(), "mappings" to listOf(ref("value", "trigger.n"))),
            node("even", "OBJECT", "mappings" to listOf(value("kind", "\"even\""))),
            node("odd", "OBJECT", "mappings" to listOf(value("kind", "\"odd\""))),
        ), listOf(mapOf("source" to "gate", "target" to "even", "branch" to "YES"), mapOf("source" to "gate", "target" to "odd", "branch" to "NO")))
        assertEquals("{\"kind\":\"even\"}", ended(ada, run(ada, ws, gate, "{\"n\": 4}", draft = true).path("runWorkflow").path("id").asString()).path("output").asString())
        assertEquals("{\"kind\":\"odd\"}", ended(ada, run(ada, ws, gate, "{\"n\": 7}", draft = true).path("runWorkflow").path("id").asString()).path("output").asString())
    }

    @Test
    fun `a webhook with FUNCTION authentication fires only when its function accepts the request`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val order = ada.graphql("mutation(\$in: CreateObjectInput!) { createObject(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Order", "properties" to listOf(mapOf("name" to "n", "kind" to "NUMBER")))))
            .path("createObject").path("id").asString()
        // The function reads `x-token` while the request sends X-Token, so header names reach the
        // function in lower case. With body n of 5, only "open-5" is accepted.
        val signed = predicate(ada, ws, "signed", "export default function main(headers, body) { return headers['x-token'] === 'open-' + body.n }",
            "headers" to "MAP", "body" to "MAP")
        val echo = workflow(ada, ws, "Echo")
        save(ada, ws, echo, listOf(node("echo", "OBJECT", "mappings" to listOf(ref("n", "trigger.n")))))
        publish(ada, ws, echo)
        ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to echo,
            "name" to "Guarded", "type" to "WEBHOOK", "webhookPath" to "guarded/$ws", "objectId" to order, "authType" to "FUNCTION", "authFunctionId" to signed)))
        val http = HttpClient.newHttpClient()
        fun post(token: String) = http.send(HttpRequest.newBuilder(URI("http://localhost:$port/api/webhooks/guarded/$ws")).header("Content-Type", "application/json")
            .header("X-Token", token).POST(HttpRequest.BodyPublishers.ofString("{\"n\": 5}")).build(), HttpResponse.BodyHandlers.ofString())
        val refused = post("open-6")
        // A refused webhook answers 401 and starts no run.
        assertEquals(401, refused.statusCode())
        assertTrue(refused.body().contains("UNAUTHENTICATED"), refused.body())
        val accepted = post("open-5")
        assertEquals(202, accepted.statusCode(), accepted.body())
        // runId comes back as a bare number in the JSON body.
        val runId = Regex("\"runId\":(\\d+)").find(accepted.body())!!.groupValues[1]
        assertEquals("{\"n\":5}", ended(ada, runId).path("output").asString())
    }

    @Test
    fun `a message on a watched Slack connection starts a run through the connection trigger`() {
        val ada = ada()
        val (ws) = workspace(ada)
        // The connection is saved straight through the repository, with the token the local Slack
        // API accepts.
        val slack = connections.save(WorkspaceConnection(workspaceId = ws.toLong(), name = "Slack", type = ConnectionType.SLACK, secret = IntegrationStandIns.SLACK_TOKEN))
        val heard = workflow(ada, ws, "Heard")
        save(ada, ws, heard, listOf(node("note", "OBJECT", "mappings" to listOf(ref("who", "trigger.user"), ref("said", "trigger.text")))))
        publish(ada, ws, heard)
        ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to heard,
            "name" to "Listening", "type" to "INCOMING_CONNECTION", "watchedConnectionIds" to listOf(slack.id))))
        // /say lies outside the /api path of the local Slack API, so the suffix is removed.
        val say = HttpRequest.newBuilder(URI(IntegrationStandIns.slackApi.removeSuffix("/api") + "/say?user=U01ADA&text=hello")).POST(HttpRequest.BodyPublishers.noBody()).build()
        var runs = emptyList<JsonNode>()
        // 60 rounds of at least 500 ms allow about thirty seconds. The message is sent again each
        // round because one sent before the link opens is lost.
        repeat(60) {
            if (runs.isEmpty()) {
                // The link is opened within seconds of the connection; until then Slack's messages reach nobody.
                HttpClient.newHttpClient().send(say, HttpResponse.BodyHandlers.ofString())
                Thread.sleep(500)
                runs = ada.graphql("query(\$w: ID!, \$f: ID!) { workflowRuns(workspaceId: \$w, workflowId: \$f) { id trigger } }", mapOf("w" to ws, "f" to heard))
                    .path("workflowRuns").values().toList()
            }
        }
        assertEquals("CONNECTION", runs.firstOrNull()?.path("trigger")?.asString(), "no run within thirty seconds")
        assertEquals("{\"who\":\"U01ADA\",\"said\":\"hello\"}", ended(ada, runs.first().path("id").asString()).path("output").asString())
    }

    @Test
    fun `a graph naming another workspace's model or trigger is refused, and an action whose header variable is empty fails`() {
        val ada = ada()
        val (ws) = workspace(ada)
        // A second workspace supplies a model and a trigger that the first one must not accept.
        val (other, otherModel) = workspace(ada)
        val trigger = ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to other,
            "workflowId" to workflow(ada, other, "Elsewhere"), "name" to "Yearly", "type" to "SCHEDULED", "cron" to "0 0 1 1 *"))).path("createTrigger").path("id").asString()
        val wf = workflow(ada, ws, "Guarded")
        assertEquals("DecisionModelNotInWorkspace", save(ada, ws, wf, listOf(node("decide", "DECISION", "decisionModelId" to otherModel))).path("error").asString())
        assertEquals("TriggerNotInCatalogue", save(ada, ws, wf, listOf(node("start", "TRIGGER", "triggerId" to trigger))).path("error").asString())

        val catalog = ada.graphql("mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws)).path("createVariableCatalog").path("id").asString()
        val token = ada.graphql("mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "TOKEN", "type" to "STRING", "value" to ""))).path("createVariable").path("id").asString()
        val ask = action(ada, mapOf("workspaceId" to ws, "name" to "Ask", "subtype" to "HTTP_REQUEST", "url" to IntegrationStandIns.slackApi + "/auth.test",
            "headers" to listOf(mapOf("name" to "Authorization", "variableId" to token))))
        save(ada, ws, wf, listOf(node("ask", "ACTION", "actionId" to ask)))
        val failed = ended(ada, run(ada, ws, wf, "{}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("FAILED", failed.path("status").asString())
        assertTrue(failed.path("error").asString().contains("header Authorization reads a variable that is gone or empty"), failed.toString())
    }

    private fun action(ada: Caller, input: Map<String, Any?>) =
        ada.graphql("mutation(\$in: CreateActionInput!) { createAction(input: \$in) { id } }", mapOf("in" to input)).path("createAction").path("id").asString()

    @Test
    fun `an HTTP action makes its request with the run's values, and a wait action says whether its condition held in time`() {
        val ada = ada()
        val (ws) = workspace(ada)
        // A block list with no rules lets the HTTP action reach the local Slack API.
        ada.graphql("mutation { setHttpToolPolicy(enabled: true, kind: BLOCK_LISTED, rules: []) { enabled } }")
        // {{method}} is filled from the node's own `method` mapping, which sets it to auth.test.
        val ask = action(ada, mapOf("workspaceId" to ws, "name" to "Ask", "subtype" to "HTTP_REQUEST", "url" to IntegrationStandIns.slackApi + "/{{method}}",
            "headers" to listOf(mapOf("name" to "Authorization", "value" to "Bearer {{trigger.token}}"))))
        // A 1-second timeout makes the wait answer held:false for n of 3, not wait out a long
        // time.
        val wait = action(ada, mapOf("workspaceId" to ws, "name" to "Wait", "subtype" to "CONDITION", "conditionId" to bigCondition(ada, ws), "timeoutSeconds" to 1))
        val wf = workflow(ada, ws, "Calls")
        save(ada, ws, wf, listOf(node("ask", "ACTION", "actionId" to ask, "outputName" to "asked", "mappings" to listOf(value("method", "auth.test"))),
            node("wait", "ACTION", "actionId" to wait, "outputName" to "big", "mappings" to listOf(ref("value", "trigger.n")))),
            listOf(mapOf("source" to "ask", "target" to "wait")))
        val big = ended(ada, run(ada, ws, wf, "{\"n\": 99, \"token\": \"${IntegrationStandIns.SLACK_TOKEN}\"}", draft = true).path("runWorkflow").path("id").asString())
        // The HTTP response body sits in the output as escaped JSON text.
        assertTrue(big.path("output").asString().contains("\\\"ok\\\":true"), big.toString())
        assertTrue(big.path("output").asString().endsWith("\"big\":{\"held\":true}}"), big.toString())
        val small = ended(ada, run(ada, ws, wf, "{\"n\": 3, \"token\": \"wrong\"}", draft = true).path("runWorkflow").path("id").asString())
        // With the wrong token, the API's invalid_auth answer is kept as output and the run goes
        // on to the wait.
        assertTrue(small.path("output").asString().contains("invalid_auth"), small.toString())
        assertTrue(small.path("output").asString().endsWith("\"big\":{\"held\":false}}"), small.toString())
    }

    @Test
    fun `a Slack action posts to a channel, and a reply trigger answers in the thread it heard`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val slack = connections.save(WorkspaceConnection(workspaceId = ws.toLong(), name = "Slack", type = ConnectionType.SLACK, secret = IntegrationStandIns.SLACK_TOKEN))
        val send = action(ada, mapOf("workspaceId" to ws, "name" to "Tell", "subtype" to "CONNECTION", "connectionId" to slack.id, "connectionAction" to "SEND_MESSAGE"))
        val wf = workflow(ada, ws, "Tell")
        // The channel carries the workspace id, so posts from other tests never match.
        save(ada, ws, wf, listOf(node("tell", "ACTION", "actionId" to send, "mappings" to listOf(value("channel", "C0SENT$ws"), value("text", "n is {{trigger.n}}")))))
        assertEquals("COMPLETED", ended(ada, run(ada, ws, wf, "{\"n\": 7}", draft = true).path("runWorkflow").path("id").asString()).path("status").asString())
        val http = HttpClient.newHttpClient()
        fun posted(channel: String) = http.send(HttpRequest.newBuilder(URI(IntegrationStandIns.slackApi.removeSuffix("/api") + "/posted?channel=$channel")).build(),
            HttpResponse.BodyHandlers.ofString()).body()
        assertTrue(posted("C0SENT$ws").contains("\"text\":\"n is 7\""), posted("C0SENT$ws"))

        val echo = workflow(ada, ws, "Echo")
        save(ada, ws, echo, listOf(node("note", "OBJECT", "mappings" to listOf(ref("said", "trigger.text")))))
        publish(ada, ws, echo)
        ada.graphql("mutation(\$in: CreateTriggerInput!) { createTrigger(input: \$in) { id } }", mapOf("in" to mapOf("workspaceId" to ws, "workflowId" to echo,
            "name" to "Answering", "type" to "INCOMING_CONNECTION", "action" to "REPLY_IN_THREAD", "watchedConnectionIds" to listOf(slack.id))))
        val channel = "C0HEARD$ws"
        val say = HttpRequest.newBuilder(URI(IntegrationStandIns.slackApi.removeSuffix("/api") + "/say?user=U01ADA&text=ping&channel=$channel")).POST(HttpRequest.BodyPublishers.noBody()).build()
        var answered = "[]"
        repeat(60) {
            if (answered == "[]") {
                // Once the message is delivered, an extra 3 seconds let the run finish and reply
                // before the check.
                if (http.send(say, HttpResponse.BodyHandlers.ofString()).body().contains("\"delivered\":true")) Thread.sleep(3000)
                Thread.sleep(500)
                answered = posted(channel)
            }
        }
        // The reply is the echo workflow's output as text, posted with a thread_ts so it lands in
        // the heard thread.
        assertTrue(answered.contains("\"text\":\"{\\\"said\\\":\\\"ping\\\"}\"") && answered.contains("thread_ts"), answered)
    }

    @Test
    fun `an object made with properties holds a node's output to its shape`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val person = ada.graphql("mutation(\$in: CreateObjectInput!) { createObject(input: \$in) { id propertyCount } }",
            mapOf("in" to mapOf("workspaceId" to ws, "name" to "Person", "properties" to listOf(mapOf("name" to "name", "kind" to "STRING"), mapOf("name" to "age", "kind" to "NUMBER")))))
            .path("createObject")
        assertEquals(2, person.path("propertyCount").asInt())
        // Only name is given, so the check reports the missing age.
        val check = ada.graphql("query(\$id: ID!) { checkObject(id: \$id, json: \"{\\\"name\\\": \\\"Ada\\\"}\") { valid message } }", mapOf("id" to person.path("id").asString())).path("checkObject")
        assertEquals("age is missing", check.path("message").asString())

        val shaped = workflow(ada, ws, "Shaped")
        save(ada, ws, shaped, listOf(node("make", "OBJECT", "outputName" to "who", "outputObjectId" to person.path("id").asString(),
            "mappings" to listOf(ref("name", "trigger.name"), ref("age", "trigger.age")))))
        val good = ended(ada, run(ada, ws, shaped, "{\"name\": \"Ada\", \"age\": 36}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", good.path("status").asString())
        val bad = ended(ada, run(ada, ws, shaped, "{\"name\": \"Ada\", \"age\": \"old\"}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("FAILED", bad.path("status").asString())
        // "old" is not a NUMBER, so the shaped OBJECT node fails the run with this message.
        assertEquals("make: its output is not of the shape it gives: age is not a number", bad.path("error").asString())
        // The failed run is recorded for the error report.
        val report = "query(\$f: UsageReportFilter) { errorReport(filter: \$f, source: RUN) { rows { subject message } } }"
        fun failed() = ada.graphql(report, mapOf("f" to mapOf("workspaceId" to ws))).path("errorReport").path("rows").values().map { "${it.path("subject").asString()}: ${it.path("message").asString()}" }
        // Up to 5 seconds are allowed for the failure to reach the report, which the run's own end
        // does not wait for.
        repeat(50) { if (failed().isEmpty()) Thread.sleep(100) }
        assertEquals(listOf("Shaped: make: its output is not of the shape it gives: age is not a number"), failed())
    }

    @Test
    fun `a saved artifact is uploaded, replaced and downloaded`() {
        val ada = ada()
        val (ws) = workspace(ada)
        fun upload(path: String, name: String, text: String) = ada.upload(path, "file", name, "text/plain", text.toByteArray()).body
        val kept = upload("/api/workspaces/$ws/artifacts", "notes.txt", "first words")
        // Saved artifacts are keyed SAVED-<number>, and that key is what addresses a replacement.
        val key = Regex("\"id\":\"(SAVED-\\d+)\"").find(kept)!!.groupValues[1]
        val download = Regex("\"download\":\"([^\"]+)\"").find(kept)!!.groupValues[1]
        assertEquals("first words", ada.get(download).body)
        // Uploading to the same key replaces both the content and the name, while the download
        // link stays the same.
        assertTrue(upload("/api/workspaces/$ws/artifacts/$key", "notes.md", "second words").contains("\"name\":\"notes.md\""))
        assertEquals("second words", ada.get(download).body)
        assertEquals(404, ada.get("/api/artifacts/999999").status)
    }

    @Test
    fun `two viewers of a workflow see each other's pointers and the saves`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val wf = workflow(ada, ws, "Shared")
        val a = ada.watch("/api/workspaces/$ws/workflows/$wf/live?viewer=tab-a")
        val b = ada.watch("/api/workspaces/$ws/workflows/$wf/live?viewer=tab-b")
        // Each viewer waits for its hello so both are subscribed before the pointer is sent.
        a.next("hello")
        b.next("hello")
        Thread.sleep(300)
        assertEquals(204, ada.post("/api/workspaces/$ws/workflows/$wf/live/pointer", mapOf("viewer" to "tab-a", "x" to 4.0, "y" to 2.0)).status)
        assertTrue(b.next("pointer").contains("\"viewer\":\"tab-a\""))
        save(ada, ws, wf, listOf(node("only", "OBJECT")), viewer = "tab-a")
        // The saver gets the new revision, and the other viewer learns which viewer saved.
        assertTrue(a.next("graph").contains("\"revision\":1"))
        assertTrue(b.next("graph").contains("\"viewer\":\"tab-a\""))
    }

    @Test
    fun `a taken user name, a taken variable name and a role in use are refused by name`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val name = "carol${System.nanoTime()}"
        val user = "mutation(\$in: UserInput!) { createUser(input: \$in, password: \"long-enough-password\") { id } }"
        // The nanoTime in the name keeps the role and the user unique across runs.
        val role = ada.graphql("mutation { createRole(input: {name: \"Readers $name\"}) { id } }").path("createRole").path("id").asString()
        ada.graphql(user, mapOf("in" to mapOf("username" to name, "roleIds" to listOf(role))))
        assertEquals("UserNameTaken", ada.graphql(user, mapOf("in" to mapOf("username" to name))).path("error").asString())
        // A role still held by a user cannot be deleted.
        assertEquals("RoleInUse", ada.graphql("mutation(\$id: ID!) { deleteRole(id: \$id) }", mapOf("id" to role)).path("error").asString())

        val catalog = ada.graphql("mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws)).path("createVariableCatalog").path("id").asString()
        val variable = "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }"
        val token = mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "API_TOKEN", "type" to "STRING", "value" to "s3cret"))
        ada.graphql(variable, token)
        assertEquals("VariableNameTaken", ada.graphql(variable, token).path("error").asString())
    }

    @Test
    fun `an IMAGE node draws the run's picture, and removed it and a Design picture go to the recycle bin and come back as they were`() {
        val ada = ada()
        val (ws) = workspace(ada)
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Pictures\", type: OPENAI, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val drawer = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Drawer\", modelId: \"tiny-chat\", kind: IMAGE}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        ada.graphql("mutation(\$m: ID!) { setModelEnabled(id: \$m, enabled: true) { enabled } }", mapOf("m" to drawer))
        val wf = workflow(ada, ws, "Poster")
        // The image is 32x24 so that its drawn size can be checked exactly below.
        save(ada, ws, wf, listOf(node("draw", "IMAGE", "imageModelId" to drawer, "imageSize" to "32x24", "outputName" to "poster",
            "mappings" to listOf(value("prompt", "a fox named {{trigger.who}}")))))

        val run = ended(ada, run(ada, ws, wf, "{\"who\": \"Ada\"}", draft = true).path("runWorkflow").path("id").asString())
        assertEquals("COMPLETED", run.path("status").asString(), run.toString())
        val key = tools.jackson.databind.ObjectMapper().readTree(run.path("output").asString()).path("poster").path("picture").asString()
        // Picture keys read IMAGE-<id>. The id is the row in ExecutionPictureRepository.
        val picture = pictures.findById(key.removePrefix("IMAGE-").toLong()).get()
        assertEquals("a fox named Ada", picture.prompt)
        assertEquals(32 to 24, store.open(picture.location).use { ImageIO.read(it) }.let { it.width to it.height })

        val dot = ada.graphql("mutation(\$w: ID!, \$i: String!) { importDesignImage(input: {workspaceId: \$w, image: \$i, name: \"Dot\"}) { id } }",
            mapOf("w" to ws, "i" to WireframeTest.RED_DOT)).path("importDesignImage").path("id").asString()
        // Two aliased deletes in one request remove the run's picture and the Design picture
        // together.
        ada.graphql("mutation(\$w: ID!, \$p: String!, \$d: String!) { run: deletePicture(workspaceId: \$w, id: \$p) design: deletePicture(workspaceId: \$w, id: \$d) }", mapOf("w" to ws, "p" to key, "d" to dot))
        assertTrue(pictures.findAll().none { it.executionId == picture.executionId } && designImages.findAll().none { it.workspaceId == ws.toLong() })
        val entries = ada.graphql("query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind } } }", mapOf("w" to ws))
            .path("recycleBin").path("content").values().filter { it.path("kind").asString() == "IMAGE" }
        assertEquals(2, entries.size)
        entries.forEach { assertTrue(ada.graphql("mutation(\$id: ID!) { restoreRecycleBinEntry(id: \$id) }", mapOf("id" to it.path("id").asString())).path("restoreRecycleBinEntry").asBoolean()) }
        val back = pictures.findAll().single { it.executionId == picture.executionId }
        // The restored picture keeps its node key and byte size.
        assertEquals("draw|${picture.sizeBytes}", "${back.nodeKey}|${back.sizeBytes}")
        assertEquals(listOf("Dot"), designImages.findAll().filter { it.workspaceId == ws.toLong() }.map { it.name })
    }

    companion object {
        /**
         * The data directory is fresh for each run of the class, so stored files never mix with
         * another run's.
         */
        private val data = Files.createTempDirectory("orknux-workflow-data")

        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
            // Slack calls from the server go to the local API that the tests post to and read back
            // from.
            registry.add("orknux.slack.api-url") { IntegrationStandIns.slackApi }
        }
    }
}

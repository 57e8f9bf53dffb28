package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import io.telrarel.orknux.server.workflow.WorkflowRepository
import java.time.OffsetDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.repository.findByIdOrNull

/** Removed components land in the workspace's bin and come back, are purged, emptied or swept after their time. */
class RecycleBinTest : ModelSpringTest() {

    @Autowired lateinit var entries: RecycleBinRepository
    @Autowired lateinit var recycleBin: RecycleBin
    @Autowired lateinit var workflows: WorkflowRepository

    /**
     * Reads the "id" of the object a mutation returned under [field]; a missing field fails the
     * test with a cast error rather than yielding null.
     */
    private fun id(answer: Map<String, Any?>, field: String) = (answer[field] as Map<*, *>)["id"]

    /**
     * Lists the workspace's bin in server order. The assertions below show that order is newest
     * deletion first.
     */
    private fun bin(ws: Long): List<Map<*, *>> =
        @Suppress("UNCHECKED_CAST")
        ((data(graphql, "query(\$w: ID!) { recycleBin(workspaceId: \$w) { content { id kind name deletedBy } } }", mapOf("w" to ws))
            ["recycleBin"] as Map<*, *>)["content"] as List<Map<*, *>>)

    /**
     * The entry id goes into the document as a literal, so the caller needs no variables map.
     */
    private fun restore(entry: Any?) = "mutation { restoreRecycleBinEntry(id: $entry) }"

    @Test
    fun `a removed agent, function, memory catalog, variable and diagram land in the bin and come back, a taken name refused`() {
        val ws = workspace(graphql)
        val agent = id(data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM, systemPrompt: \"Helps.\"}) { id } }", mapOf("w" to ws)), "createAgent")
        val function = id(data(graphql, "mutation(\$w: ID!) { createFunction(input: {workspaceId: \$w, name: \"twice\", language: TYPESCRIPT, typescript: \"//\", source: \"export default function main(a) { return a * 2 }\", returnType: NUMBER, params: [{name: \"a\", type: NUMBER}]}) { id } }", mapOf("w" to ws)), "createFunction")
        val catalog = id(data(graphql, "mutation(\$w: ID!) { createMemoryCatalog(workspaceId: \$w, name: \"Facts\") { id } }", mapOf("w" to ws)), "createMemoryCatalog")
        data(graphql, "mutation(\$w: ID!, \$c: ID!) { createMemory(workspaceId: \$w, input: {catalogId: \$c, title: \"Sky\", content: \"Blue\"}) { id } }", mapOf("w" to ws, "c" to catalog))
        val variables = id(data(graphql, "mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Settings\") { id } }", mapOf("w" to ws)), "createVariableCatalog")
        val variable = id(data(graphql, "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to variables, "name" to "REGION", "type" to "STRING", "kind" to "VALUE", "value" to "eu"))), "createVariable")
        val diagram = id(data(graphql, "mutation(\$w: ID!) { createDiagram(workspaceId: \$w, name: \"Flow\", document: \"{\\\"nodes\\\": [{\\\"id\\\": \\\"a\\\", \\\"label\\\": \\\"Start\\\", \\\"x\\\": 0, \\\"y\\\": 0, \\\"w\\\": 80, \\\"h\\\": 40}], \\\"edges\\\": []}\") { id } }", mapOf("w" to ws)), "createDiagram")

        val workflow = (data(graphql, "mutation(\$w: ID!) { createWorkflow(input: {workspaceId: \$w, name: \"Billing\"}) { workflowId } }", mapOf("w" to ws))["createWorkflow"] as Map<*, *>)["workflowId"]

        // GraphQL runs mutation root fields one after another in document order. So the agent is
        // binned first and the workflow last, and the bin lists them in reverse.
        data(graphql, "mutation { deleteAgent(id: $agent) deleteFunction(id: $function) deleteMemoryCatalog(id: $catalog) deleteVariable(id: $variable) deleteDiagram(id: $diagram) deleteWorkflow(workspaceId: $ws, workflowId: $workflow) }")
        val binned = bin(ws)
        // Newest first: the workflow, deleted last, heads the list, and the agent, deleted first,
        // ends it.
        assertEquals(listOf("WORKFLOW Billing", "DIAGRAM Flow", "VARIABLE REGION", "MEMORY_CATALOG Facts", "FUNCTION twice", "AGENT Helper"), binned.map { "${it["kind"]} ${it["name"]}" })
        // Every entry records the same deleting user.
        assertEquals(setOf("ada"), binned.map { it["deletedBy"] }.toSet())

        // Another agent took the name meanwhile: the restore is refused and the entry stays.
        val other = id(data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Helper\", type: LLM}) { id } }", mapOf("w" to ws)), "createAgent")
        // The agent is last in the list because it was deleted first.
        val helper = binned.last()["id"]
        assertEquals("AgentNameTaken", refusal(graphql, restore(helper)))
        // Renaming the other agent frees "Helper", so the refused restore now goes through.
        data(graphql, "mutation { updateAgent(id: $other, input: {name: \"Other\"}) { id } }")
        // Restores run in bin order; each must succeed for the bin to end up empty.
        binned.forEach { data(graphql, restore(it["id"])) }
        assertEquals(emptyList(), bin(ws))

        val agents = (data(graphql, "query(\$w: ID!) { workspaceAgents(workspaceId: \$w) { content { name systemPrompt } } }", mapOf("w" to ws))["workspaceAgents"] as Map<*, *>)["content"] as List<*>
        // Two agents now exist, so the restored one is picked by name. Its systemPrompt shows the
        // snapshot kept more than the name.
        assertEquals(mapOf("name" to "Helper", "systemPrompt" to "Helps."), agents.map { it as Map<*, *> }.single { it["name"] == "Helper" })
        val twice = (data(graphql, "query(\$w: ID!) { workspaceFunctions(workspaceId: \$w) { content { id name } } }", mapOf("w" to ws))["workspaceFunctions"] as Map<*, *>)["content"] as List<*>
        val run = data(graphql, "mutation(\$in: RunFunctionInput!) { runFunction(input: \$in) { returned } }",
            mapOf("in" to mapOf("workspaceId" to ws, "functionId" to (twice.single() as Map<*, *>)["id"], "arguments" to listOf(mapOf("name" to "a", "json" to "21")))))
        // The restored function still runs: 21 * 2 gives "42".
        assertEquals("42", (run["runFunction"] as Map<*, *>)["returned"])
        val facts = data(graphql, "query(\$w: ID!) { memoryCatalogs(workspaceId: \$w) { name memoryCount } }", mapOf("w" to ws))["memoryCatalogs"] as List<*>
        // memoryCount 1 shows the memory inside the catalog came back with it.
        assertEquals(mapOf("name" to "Facts", "memoryCount" to 1), facts.map { it as Map<*, *> }.single { it["name"] == "Facts" })
        val region = (data(graphql, "query(\$w: ID!) { variables(workspaceId: \$w) { content { name value } } }", mapOf("w" to ws))["variables"] as Map<*, *>)["content"]
        assertEquals(listOf(mapOf("name" to "REGION", "value" to "eu")), region)
        val flows = data(graphql, "query(\$w: ID!) { diagrams(workspaceId: \$w) { name nodeCount } }", mapOf("w" to ws))["diagrams"]
        // nodeCount 1 matches the single node in the stored document.
        assertEquals(listOf(mapOf("name" to "Flow", "nodeCount" to 1)), flows)
        val billing = (data(graphql, "query(\$w: ID!) { workspaceWorkflows(workspaceId: \$w) { content { name } } }", mapOf("w" to ws))["workspaceWorkflows"] as Map<*, *>)["content"]
        assertEquals(listOf(mapOf("name" to "Billing")), billing)
    }

    @Test
    fun `a removed action, condition, trigger and object land in the bin and come back, the action waiting on its condition again`() {
        val ws = workspace(graphql)
        val condition = id(data(graphql, "mutation(\$w: ID!) { createCondition(input: {workspaceId: \$w, name: \"Big\", type: VALUE, check: GREATER_THAN, values: [\"10\"]}) { id } }", mapOf("w" to ws)), "createCondition")
        val action = id(data(graphql, "mutation(\$w: ID!, \$c: ID!) { createAction(input: {workspaceId: \$w, name: \"Wait big\", subtype: CONDITION, conditionId: \$c, timeoutSeconds: 7}) { id } }", mapOf("w" to ws, "c" to condition)), "createAction")
        val trigger = id(data(graphql, "mutation(\$w: ID!) { createTrigger(input: {workspaceId: \$w, name: \"Mornings\", type: SCHEDULED, cron: \"0 9 * * 1\"}) { id } }", mapOf("w" to ws)), "createTrigger")
        val shape = id(data(graphql, "mutation(\$w: ID!) { createObject(input: {workspaceId: \$w, name: \"Order\", properties: [{name: \"total\", kind: NUMBER}]}) { id } }", mapOf("w" to ws)), "createObject")

        // Deleted in the order action, condition, trigger, object, so the bin lists them reversed.
        data(graphql, "mutation { deleteAction(id: $action) deleteCondition(id: $condition) deleteTrigger(id: $trigger) deleteObject(id: $shape) }")
        val binned = bin(ws)
        assertEquals(listOf("OBJECT Order", "TRIGGER Mornings", "CONDITION Big", "ACTION Wait big"), binned.map { "${it["kind"]} ${it["name"]}" })
        // Bin order restores the condition before the action that waits on it.
        binned.forEach { data(graphql, restore(it["id"])) }
        assertEquals(emptyList(), bin(ws))

        val big = (data(graphql, "query(\$w: ID!) { workspaceConditions(workspaceId: \$w) { content { id expression } } }", mapOf("w" to ws))["workspaceConditions"] as Map<*, *>)["content"] as List<*>
        // The expression is rendered from type VALUE, check GREATER_THAN and the value "10".
        assertEquals("value greater than 10", (big.single() as Map<*, *>)["expression"])
        val waits = (data(graphql, "query(\$w: ID!) { workspaceActions(workspaceId: \$w) { content { name conditionId timeoutSeconds } } }", mapOf("w" to ws))["workspaceActions"] as Map<*, *>)["content"]
        // The conditionId is compared with the condition's id as read after restoring.
        assertEquals(listOf(mapOf("name" to "Wait big", "conditionId" to (big.single() as Map<*, *>)["id"], "timeoutSeconds" to 7)), waits)
        val mornings = (data(graphql, "query(\$w: ID!) { workspaceTriggers(workspaceId: \$w) { content { name cron } } }", mapOf("w" to ws))["workspaceTriggers"] as Map<*, *>)["content"]
        assertEquals(listOf(mapOf("name" to "Mornings", "cron" to "0 9 * * 1")), mornings)
        val orders = data(graphql, "query(\$w: ID!) { workspaceObjects(workspaceId: \$w) { name properties { name kind } } }", mapOf("w" to ws))["workspaceObjects"]
        assertEquals(listOf(mapOf("name" to "Order", "properties" to listOf(mapOf("name" to "total", "kind" to "NUMBER")))), orders)
    }

    @Test
    fun `an entry is purged, the bin emptied, and entries older than the retention swept`() {
        val ws = workspace(graphql)
        val make = "mutation(\$w: ID!, \$n: String!) { createAgent(input: {workspaceId: \$w, name: \$n, type: LLM}) { id } }"
        // Agents One, Two, Three are created and deleted in that order, so Three is the newest of
        // them.
        listOf("One", "Two", "Three").forEach {
            data(graphql, "mutation { deleteAgent(id: ${id(data(graphql, make, mapOf("w" to ws, "n" to it)), "createAgent")}) }")
        }
        val workflow = (data(graphql, "mutation(\$w: ID!) { createWorkflow(input: {workspaceId: \$w, name: \"Gone\"}) { workflowId } }", mapOf("w" to ws))["createWorkflow"] as Map<*, *>)["workflowId"]
        data(graphql, "mutation { deleteWorkflow(workspaceId: $ws, workflowId: $workflow) }")
        // The workflow "Gone" was deleted last, so it heads the bin. Purging it removes the
        // workflow row itself, which the repository check confirms.
        data(graphql, "mutation { purgeRecycleBinEntry(id: ${bin(ws).first()["id"]}) }")
        assertNull(workflows.findByIdOrNull(workflow.toString().toLong()))
        // With the workflow gone, the newest entry is agent Three.
        val three = bin(ws).first()["id"]
        assertEquals(true, data(graphql, "mutation { purgeRecycleBinEntry(id: $three) }")["purgeRecycleBinEntry"])
        assertEquals(listOf("Two", "One"), bin(ws).map { it["name"] })
        // emptyRecycleBin returns how many entries it removed: 2 here, then 0 on the already empty
        // bin.
        assertEquals(2, data(graphql, "mutation(\$w: ID!) { emptyRecycleBin(workspaceId: \$w) }", mapOf("w" to ws))["emptyRecycleBin"])
        assertEquals(0, data(graphql, "mutation(\$w: ID!) { emptyRecycleBin(workspaceId: \$w) }", mapOf("w" to ws))["emptyRecycleBin"])

        // Entries are saved straight to the repository so deletedAt can be backdated. Eight days
        // old is swept and six days old is kept.
        val old = entries.save(RecycleBinEntry(workspaceId = ws, kind = RecycleBinKind.AGENT, originalId = 1, name = "Old",
            deletedAt = OffsetDateTime.now().minusDays(8), deletedBy = "ada", snapshot = "{}"))
        val recent = entries.save(RecycleBinEntry(workspaceId = ws, kind = RecycleBinKind.AGENT, originalId = 2, name = "Recent",
            deletedAt = OffsetDateTime.now().minusDays(6), deletedBy = "ada", snapshot = "{}"))
        recycleBin.sweep()
        assertNull(recycleBin.entry(old.id!!))
        assertNotNull(recycleBin.entry(recent.id!!))
    }
}

package io.telrarel.orknux.server.dependency

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The graph answers what uses a function, an object, a variable, a memory catalog and an MCP server. */
class DependencyGraphTest : ModelSpringTest() {

    /**
     * A mutation's answer nests the new row under the mutation's name, and this reads its id.
     */
    private fun id(answer: Map<String, Any?>, field: String) = (answer[field] as Map<*, *>)["id"]

    /**
     * Each dependant is flattened to "KIND name", so the lists compare in the server's order.
     */
    private fun users(kind: String, id: Any?) =
        (data(graphql, "{ dependants(kind: $kind, id: $id) { kind name section } }")["dependants"] as List<*>).map { (it as Map<*, *>).let { d -> "${d["kind"]} ${d["name"]}" } }

    @Test
    fun `what uses a function, an object, a variable, a memory catalog and an MCP server`() {
        val ws = workspace(graphql)
        val shape = id(data(graphql, "mutation(\$w: ID!) { createObject(input: {workspaceId: \$w, name: \"Order\", properties: [{name: \"total\", kind: NUMBER}]}) { id } }", mapOf("w" to ws)), "createObject")
        val catalog = id(data(graphql, "mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Keys\") { id } }", mapOf("w" to ws)), "createVariableCatalog")
        val rate = id(data(graphql, "mutation(\$in: CreateVariableInput!) { createVariable(input: \$in) { id } }",
            mapOf("in" to mapOf("workspaceId" to ws, "catalogId" to catalog, "name" to "RATE", "type" to "NUMBER", "kind" to "VALUE", "value" to "2"))), "createVariable")
        val make = "mutation(\$in: CreateFunctionInput!) { createFunction(input: \$in) { id } }"
        // These fields are shared by every function. In each `base + ...` the right-hand map wins,
        // so price replaces source and order replaces returnType.
        val base = mapOf("workspaceId" to ws, "language" to "TYPESCRIPT", "typescript" to "//", "returnType" to "NUMBER", "source" to "export default function main() { return 1 }")
        // price reads RATE as an external variable, which makes price a dependant of RATE.
        val price = id(data(graphql, make, mapOf("in" to base + mapOf("name" to "price", "externalVariableIds" to listOf(rate), "source" to "export default function main(rate) { return rate }"))), "createFunction")
        // total imports price, so total is price's only dependant.
        id(data(graphql, make, mapOf("in" to base + mapOf("name" to "total", "imports" to listOf(mapOf("functionId" to price, "name" to "price"))))), "createFunction")
        id(data(graphql, make, mapOf("in" to base + mapOf("name" to "order", "returnType" to "OBJECT", "returnObjectId" to shape))), "createFunction")
        val memories = id(data(graphql, "mutation(\$w: ID!) { createMemoryCatalog(workspaceId: \$w, name: \"Facts\") { id } }", mapOf("w" to ws)), "createMemoryCatalog")
        val server = id(data(graphql, "mutation(\$w: ID!) { createMcpServer(workspaceId: \$w, input: {name: \"Tools\", address: \"http://127.0.0.1:11999/mcp\"}) { id } }", mapOf("w" to ws)), "createMcpServer")
        val agent = id(data(graphql, "mutation(\$w: ID!) { createAgent(input: {workspaceId: \$w, name: \"Clerk\", type: LLM}) { id } }", mapOf("w" to ws)), "createAgent")
        // The agent names its memory catalog, MCP server and variable catalog by name, not by id.
        data(graphql, "mutation { updateAgent(id: $agent, input: {name: \"Clerk\", memoryCatalogs: [\"Facts\"], mcpServers: [\"Tools\"], variableCatalogs: [\"Keys\"]}) { id } }")

        assertEquals(listOf("FUNCTION total"), users("FUNCTION", price))
        assertEquals(listOf("FUNCTION order"), users("OBJECT", shape))
        // The order is asserted: the function is listed before the agent.
        assertEquals(listOf("FUNCTION price", "AGENT Clerk"), users("VARIABLE", rate))
        assertEquals(listOf("AGENT Clerk"), users("MEMORY_CATALOG", memories))
        assertEquals(listOf("AGENT Clerk"), users("MCP_SERVER", server))
        // Connections cannot be asked about, and the query is refused with this code.
        assertEquals("DependencyKindNotAskable", refusal(graphql, "{ dependants(kind: CONNECTION, id: 1) { name } }"))

        val graph = data(graphql, "query(\$w: ID!) { dependencyGraph(workspaceId: \$w) { nodes { key } edges { from to } } }", mapOf("w" to ws))["dependencyGraph"] as Map<*, *>
        val edges = (graph["edges"] as List<*>).map { (it as Map<*, *>).let { e -> "${e["from"]} -> ${e["to"]}" } }
        // Edges point from the user to what it uses, written as KIND:id. containsAll lets other
        // edges exist.
        assertTrue(edges.containsAll(listOf("FUNCTION:$price -> VARIABLE:$rate", "AGENT:$agent -> MCP_SERVER:$server", "AGENT:$agent -> MEMORY_CATALOG:$memories")), edges.toString())
    }
}

package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.server.agent.McpToolCaller
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** A workspace's MCP server on the stand-in: checked, its tools listed, one called through McpToolCaller. */
class McpServerTest : IntegrationSpringTest() {

    @Autowired lateinit var caller: McpToolCaller

    private val add = "mutation(\$w: ID!, \$i: McpServerInput!) { createMcpServer(workspaceId: \$w, input: \$i) { id name } }"
    private val check = "mutation(\$id: ID!) { checkMcpServer(id: \$id) { reachable toolCount checkDetail lastCheckedAt } }"

    @Test
    fun `an MCP server is checked, its tools listed, and one called through McpToolCaller by its slug name`() {
        val ws = workspace(graphql)
        val server = data(graphql, add, mapOf("w" to ws, "i" to mapOf("name" to "Stand In", "address" to IntegrationStandIns.mcpServer, "secret" to IntegrationStandIns.MCP_TOKEN)))["createMcpServer"] as Map<*, *>
        val checked = data(graphql, check, mapOf("id" to server["id"]))["checkMcpServer"] as Map<*, *>
        // The server at mcpServer offers four tools. The second argument prints the whole answer
        // on failure.
        assertEquals(listOf(true, 4), listOf(checked["reachable"], checked["toolCount"]), checked.toString())
        val tools = data(graphql, "query(\$id: ID!) { mcpServerTools(id: \$id) { name } }", mapOf("id" to server["id"]))["mcpServerTools"] as List<*>
        // The test expects the tool names in alphabetical order.
        assertEquals(listOf("add", "count_words", "reverse", "upper_case"), tools.map { (it as Map<*, *>)["name"] })

        // The model-facing name is the server name as a slug plus "__" plus the tool name: "Stand
        // In" becomes stand_in, giving stand_in__add. 40 + 2 answers "42".
        assertEquals("42", caller.call(ws, listOf("Stand In"), ToolCall("1", "stand_in__add", """{"a": 40, "b": 2}""")))
        // With an empty list of servers the same name is not found. The caller answers with a
        // message instead of throwing.
        assertTrue(caller.call(ws, emptyList(), ToolCall("2", "stand_in__add", "{}")).contains("There is no tool called stand_in__add"))
    }

    @Test
    fun `an MCP server that does not answer is reported unreachable`() {
        // No secret is given, and the address is a port nothing listens on.
        val server = data(graphql, add, mapOf("w" to workspace(graphql), "i" to mapOf("name" to "Gone", "address" to "http://127.0.0.1:${IntegrationStandIns.closedPort()}/mcp")))["createMcpServer"] as Map<*, *>
        val checked = data(graphql, check, mapOf("id" to server["id"]))["checkMcpServer"] as Map<*, *>
        assertEquals(false, checked["reachable"])
        // The detail is checked only by its opening words.
        assertTrue((checked["checkDetail"] as String).startsWith("Does not answer"), checked.toString())
    }
}

package io.telrarel.orknux.server.mcp

import io.modelcontextprotocol.client.McpClient
import io.modelcontextprotocol.client.McpSyncClient
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport
import io.modelcontextprotocol.spec.McpSchema
import io.telrarel.orknux.server.Caller
import io.telrarel.orknux.server.StandInDirectory
import io.telrarel.orknux.server.model.ModelStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import tools.jackson.databind.json.JsonMapper

/**
 * Orknux as an MCP server, reached by the MCP Java SDK's client with an access token, and the quick
 * chat answered in the background by the model stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpEndpointTest {

    /**
     * The server listens on a random port, and Spring sets it here before any test runs. Every URL
     * these tests build comes from it.
     */
    @LocalServerPort var port = 0

    private val json = JsonMapper.builder().build()

    /**
     * The test fails here unless sign-in answers 200, so a later failure cannot be a sign-in
     * problem.
     */
    private fun signedIn(username: String, password: String) =
        Caller(port).also { assertEquals(200, it.signIn(username, password).status) }

    /** ada's new workspace, and an internal account's read-write and read-only tokens. */
    private fun setUp(): Triple<String, String, String> {
        val ada = signedIn("ada", "ada-password")
        // nanoTime gives each call its own workspace and user names, so tests that share this
        // context's data do not meet on a name.
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Mcp ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asString()
        val name = "mcp${System.nanoTime()}"
        // ada makes a new user with role 1. The tokens belong to that user, not to ada.
        ada.graphql("mutation { createUser(input: {username: \"$name\", roleIds: [1]}, password: \"$name-password-1\") { id } }")
        val person = signedIn(name, "$name-password-1")
        // The two tokens are named ttrue and tfalse. The secret is read only from createToken's
        // answer.
        fun token(readOnly: Boolean) = person.graphql("mutation { createToken(name: \"t$readOnly\", readOnly: $readOnly) { secret } }")
            .path("createToken").path("secret").asString()
        return Triple(ws, token(false), token(true))
    }

    /**
     * Each client reaches the workspace's own endpoint, /mcp/{ws}. It sends the token as a bearer
     * header on every request, the initialize included.
     */
    private fun client(ws: String, token: String): McpSyncClient = McpClient.sync(
        HttpClientStreamableHttpTransport.builder("http://localhost:$port").endpoint("/mcp/$ws")
            .httpRequestCustomizer { request, _, _, _, _ -> request.header("Authorization", "Bearer $token") }
            .build(),
    ).requestTimeout(Duration.ofSeconds(30)).clientInfo(McpSchema.Implementation("test-client", "1.2")).build()

    /**
     * Gives all text content joined with ", ", and whether the result was an error. A null isError
     * counts as not failed. The cast throws if a tool answers with anything but text.
     */
    private fun McpSyncClient.call(tool: String, arguments: Map<String, Any?> = emptyMap()): Pair<String, Boolean> =
        callTool(McpSchema.CallToolRequest(tool, arguments)).let { result ->
            result.content().joinToString { (it as McpSchema.TextContent).text() } to (result.isError() == true)
        }

    @Test
    fun `an MCP client with a token lists and calls the tools, and its session and calls are recorded`() {
        // Only the read-write token is used here.
        val (ws, writer, _) = setUp()
        client(ws, writer).use { mcp ->
            assertEquals("Orknux", mcp.initialize().serverInfo().name())
            val names = mcp.listTools().tools().map { it.name() }
            assertTrue(names.containsAll(listOf("orknux_sessions", "orknux_workflows", "orknux_create_workflow", "orknux_kept_files")), names.toString())

            val (created, failed) = mcp.call("orknux_create_workflow", mapOf("name" to "Built over MCP"))
            assertFalse(failed, created)
            val listed = json.readTree(mcp.call("orknux_workflows").first)
            assertEquals(listOf("Built over MCP"), listed.values().map { it.path("name").asString() })
            assertFalse(mcp.call("orknux_workflow", mapOf("workflow" to "Built over MCP")).second)
            assertFalse(mcp.call("orknux_sessions").second)
            // An unknown research id is answered in the text.
            assertTrue(mcp.call("orknux_research", mapOf("id" to 999)).first.contains("This workspace has no research 999"))
            // A tool the server does not have comes back as an error result, not as an exception
            // from callTool.
            assertTrue(mcp.call("orknux_nothing").second)
            // A new sheet's answer says what each written cell shows, by tab, and which came to an error.
            val sheet = json.readTree(mcp.call("orknux_create_sheet", mapOf("name" to "Book", "tabs" to listOf(
                mapOf("name" to "Budget", "cells" to mapOf("A1" to "5", "B1" to "=A1/0")), mapOf("name" to "Summary", "cells" to mapOf("A1" to "=Budget!A1*2"))))).first)
            // Summary!A1 reads Budget!A1 across tabs, so 5 * 2 shows "10". Budget!B1 divides by
            // zero and is the only error.
            assertEquals("10", sheet.path("wrote").path("Summary!A1").asString(), sheet.toString())
            assertEquals(listOf("Budget!B1"), sheet.path("errors").propertyNames().toList())
        }

        // The records are read as ada, after use has closed the client.
        val ada = signedIn("ada", "ada-password")
        val session = ada.graphql("{ mcpSessions(workspaceId: $ws) { totalElements content { clientName clientVersion tokenName calls endedAt } } }").path("mcpSessions")
        assertEquals(1, session.path("totalElements").asInt())
        assertEquals("test-client", session.path("content").path(0).path("clientName").asString())
        // The client closed its session as it went.
        assertFalse(session.path("content").path(0).path("endedAt").isNull)
        val calls = ada.graphql("{ mcpCalls(workspaceId: $ws, size: 50) { content { method tool failed } } }").path("mcpCalls").path("content").values()
        // asString("") gives an empty name where a call carries no tool.
        assertTrue(calls.any { it.path("tool").asString("") == "orknux_create_workflow" && !it.path("failed").asBoolean() })
        assertTrue(calls.any { it.path("tool").asString("") == "orknux_nothing" && it.path("failed").asBoolean() })
        val tools = ada.graphql("{ mcpTools { name readOnly source } }").path("mcpTools").values()
        // The built-in sessions tool is listed as read-only.
        assertTrue(tools.any { it.path("name").asString() == "orknux_sessions" && it.path("readOnly").asBoolean() && it.path("source").asString() == "BUILT_IN" })
    }

    @Test
    fun `a read-only token is offered and runs only what reads, and a file posted for the session is used by a tool`() {
        // The read-write token is used only to post the file and for the second client.
        val (ws, writer, reader) = setUp()
        client(ws, reader).use { mcp ->
            mcp.initialize()
            val names = mcp.listTools().tools().map { it.name() }
            // The read-only token's list leaves out the tools that write.
            assertTrue("orknux_workflows" in names && "orknux_create_workflow" !in names, names.toString())
            val (said, failed) = mcp.call("orknux_create_workflow", mapOf("name" to "Refused"))
            // A write tool called anyway, though not listed, is still refused with a message that
            // the token may only read.
            assertTrue(failed && "may only read" in said, said)
        }

        val http = HttpClient.newHttpClient()
        // The file is a plain POST outside the MCP session, with the name in the query and the
        // same bearer token.
        val posted = http.send(
            HttpRequest.newBuilder(URI("http://localhost:$port/mcp/$ws/files?filename=notes.txt"))
                .header("Authorization", "Bearer $writer").header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString("kept for a tool")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, posted.statusCode(), posted.body())
        // The contentKey this answer returns is what orknux_kept_files lists and
        // orknux_forget_file takes.
        val key = json.readTree(posted.body()).path("contentKey").asString()
        client(ws, writer).use { mcp ->
            mcp.initialize()
            assertTrue(key in mcp.call("orknux_kept_files").first)
            assertFalse(mcp.call("orknux_forget_file", mapOf("key" to key)).second)
            assertFalse(key in mcp.call("orknux_kept_files").first)
        }
    }

    @Test
    fun `a quick chat question is answered in the background by the workspace's chat model, as the person who asked`() {
        val ada = signedIn("ada", "ada-password")
        val ws = ada.graphql("mutation { createWorkspace(input: {name: \"Quick ${System.nanoTime()}\"}) { id } }").path("createWorkspace").path("id").asString()
        // The escaped dollar keeps Kotlin from interpolating, so GraphQL receives its own
        // variables.
        val provider = ada.graphql("mutation(\$w: ID!, \$e: String!) { createModelProvider(workspaceId: \$w, input: {name: \"Local\", type: LLAMA_CPP, endpoint: \$e, authMethod: NONE}) { id } }",
            mapOf("w" to ws, "e" to ModelStandIn.endpoint)).path("createModelProvider").path("id").asString()
        val model = ada.graphql("mutation(\$w: ID!, \$p: ID!) { createModel(workspaceId: \$w, input: {providerId: \$p, name: \"Tiny\", modelId: \"tiny-chat\", kind: CHAT}) { id } }",
            mapOf("w" to ws, "p" to provider)).path("createModel").path("id").asString()
        // A new model starts disabled, as ModelAPITest shows, so the quick chat can only use it
        // once it is enabled.
        ada.graphql("mutation { setModelEnabled(id: $model, enabled: true) { enabled } }")

        val asked = ada.post("/api/workspaces/$ws/quick-chat", mapOf("messages" to listOf(mapOf("role" to "user", "content" to "what does orknux_agents say?")),
            "page" to mapOf("label" to "Agents", "path" to "/agents")))
        // The post answers at once with WAITING. The answer comes in the background.
        assertEquals("WAITING", asked.json.path("status").asString(), asked.body)
        val id = asked.json.path("id").asString()
        val answered = ada.get("/api/workspaces/$ws/quick-chat/$id?wait=60").json
        assertEquals("ANSWERED", answered.path("status").asString(), answered.toString())
        // The stand-in called the tool the question named, and answered from what it gave.
        assertTrue("orknux_agents" in answered.path("answer").asString(), answered.toString())
        // The thread, read without an id, holds the question and then the answer, in that order.
        val thread = ada.get("/api/workspaces/$ws/quick-chat").json.path("messages").values().map { it.path("role").asString() }
        assertEquals(listOf("user", "assistant"), thread)
        // asString(null) would give null if there were no answer. The answer can still be read by
        // id afterwards.
        assertNotNull(ada.get("/api/workspaces/$ws/quick-chat/$id").json.path("answer").asString(null))

        // It answers as the person who asked: through the workflow tools, with their files, charged to them.
        fun ask(question: String) = ada.post("/api/workspaces/$ws/quick-chat", mapOf("messages" to listOf(mapOf("role" to "user", "content" to question))))
            .json.path("id").asString().let { ada.get("/api/workspaces/$ws/quick-chat/$it?wait=60").json }
        // Tracking is on only around these two questions. It is turned off again before any
        // assert, so a failure cannot leave it on for other tests.
        ada.graphql("mutation { setUsageTracking(enabled: true) { enabled } }")
        // ada, who asks the questions, uploads the file, so the answer can name notes.txt.
        assertEquals(200, ada.upload("/mcp/$ws/files", "file", "notes.txt", "text/plain", "kept".toByteArray()).status)
        val parts = ask("what does orknux_workflow_parts say?")
        val kept = ask("what does orknux_kept_files say?")
        val report = ada.graphql("query(\$f: UsageReportFilter) { usageReport(filter: \$f) { rows { personKey } } }", mapOf("f" to mapOf("workspaceId" to ws))).path("usageReport")
        ada.graphql("mutation { setUsageTracking(enabled: false) { enabled } }")
        assertEquals("ANSWERED", parts.path("status").asString(), parts.toString())
        assertTrue("notes.txt" in kept.path("answer").asString(), kept.toString())
        // Only ada is charged, the person who asked.
        assertEquals(listOf("ada"), report.path("rows").values().map { it.path("personKey").asString() })
        // A workspace id that does not exist gives 404.
        assertEquals(404, ada.post("/api/workspaces/999999/quick-chat", mapOf("messages" to listOf(mapOf("role" to "user", "content" to "hi")))).status)
    }

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun settings(registry: DynamicPropertyRegistry) {
            // Each context gets a fresh temporary data folder, so this class starts from empty
            // data.
            val data = Files.createTempDirectory("orknux-mcp")
            registry.add("ORKNUX_DATA") { data.toString() }
            StandInDirectory.register(registry)
        }
    }
}

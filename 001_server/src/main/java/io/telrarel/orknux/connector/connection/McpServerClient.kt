package io.telrarel.orknux.connector.connection

import io.modelcontextprotocol.client.McpClient
import io.modelcontextprotocol.client.McpSyncClient
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport
import io.modelcontextprotocol.spec.McpSchema
import io.telrarel.orknux.connector.proxy.ProxyRouter
import java.net.URI
import java.time.Duration
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Speaks MCP (streamable HTTP, through the MCP Java SDK) to a workspace's MCP servers: one session
 * per errand, opened with the server's secret as a bearer token and closed when it is done. Every
 * address is vetted as any outbound one is.
 */
@Component
class McpServerClient(
    private val probe: ConnectionProbe,
    private val router: ProxyRouter,
    private val json: ObjectMapper,
) {

    /** Every tool the server offers, following its pages. */
    fun tools(server: McpServer): List<McpSchema.Tool> = session(server) { client ->
        val all = mutableListOf<McpSchema.Tool>()
        // The first request carries no cursor; later ones follow nextCursor.
        var page = client.listTools()
        all += page.tools()
        // A server that keeps answering with a cursor is read no further than MOST_PAGES pages.
        repeat(MOST_PAGES) {
            // A null or empty cursor ends the listing, and return@session answers the whole list
            // at once.
            val cursor = page.nextCursor()?.takeIf { it.isNotEmpty() } ?: return@session all
            page = client.listTools(cursor)
            all += page.tools()
        }
        // Reached only after MOST_PAGES follow-ups: the first page plus 20 more, 21 in all, with
        // anything further dropped.
        all
    }

    /** Calls [tool] with [arguments] (a JSON object) and answers its text; a failure the tool reports comes back as `{"error": ...}`. */
    fun call(server: McpServer, tool: String, arguments: String): String {
        @Suppress("UNCHECKED_CAST")
        val args = json.readValue(arguments.ifBlank { "{}" }, Map::class.java) as Map<String, Any?>
        val result = session(server) { it.callTool(McpSchema.CallToolRequest(tool, args)) }
        // Content that is not text, such as an image, is passed on as its JSON, one item per line.
        val text = result.content().joinToString("\n") { content ->
            (content as? McpSchema.TextContent)?.text() ?: json.writeValueAsString(content)
        }
        // isError may be null; only an explicit true wraps the text as an error object.
        return if (result.isError() == true) json.writeValueAsString(mapOf("error" to text)) else text
    }

    private fun <T> session(server: McpServer, errand: (McpSyncClient) -> T): T {
        // The same outbound rules as a connection check: a refused address throws before any
        // session opens.
        probe.vet(server.address)?.let { error("${server.address} is not reached: $it") }
        val uri = URI(server.address.trim())
        val endpoint = (uri.rawPath?.ifEmpty { null } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        val secret = server.secret?.takeIf { it.isNotBlank() }
        val transport = HttpClientStreamableHttpTransport.builder("${uri.scheme}://${uri.rawAuthority}")
            .endpoint(endpoint)
            .clientBuilder(router.builder())
            .connectTimeout(WAIT)
            .httpRequestCustomizer { request, _, _, _, _ -> secret?.let { request.header("Authorization", "Bearer $it") } }
            .build()
        val client = McpClient.sync(transport)
            .requestTimeout(CALL)
            .initializationTimeout(WAIT)
            .clientInfo(McpSchema.Implementation("orknux", "1"))
            .build()
        // use closes the session even when initialize or the errand throws.
        return client.use {
            it.initialize()
            errand(it)
        }
    }

    private companion object {
        val WAIT: Duration = Duration.ofSeconds(10)
        /**
         * A tool call may run for up to a minute, while connecting and initializing get ten
         * seconds.
         */
        val CALL: Duration = Duration.ofSeconds(60)
        const val MOST_PAGES = 20
    }
}

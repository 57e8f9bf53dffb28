package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.connection.McpServer
import io.telrarel.orknux.connector.connection.McpServerClient
import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.model.ToolCall
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Calls the tools of a workspace's MCP servers for whoever holds them. A tool is named
 * `<slug>__<tool>`: the server's [slug], two underscores, and the name the server gives it, so
 * tools of two servers never collide and the server is read off the name.
 */
@Component
class McpToolCaller(
    private val servers: McpServerRepository,
    private val client: McpServerClient,
    private val json: ObjectMapper,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** A tool of one MCP server. */
    data class Reached(val server: McpServer, val tool: String)

    /** The server and tool [name] reaches among the [held] servers (by name) of the workspace, or null when it is none of theirs. */
    fun resolve(workspaceId: Long, held: Collection<String>, name: String): Reached? {
        // The name is cut at the first `__`, and a name without one resolves to nothing. For
        // example, `git_hub__list_issues` gives slug `git_hub` and tool `list_issues`, while
        // `a__b__c` gives slug `a` and tool `b__c`.
        val slug = name.substringBefore(SEPARATOR, "").takeIf { it.isNotEmpty() } ?: return null
        val tool = name.substringAfter(SEPARATOR).takeIf { it.isNotEmpty() } ?: return null
        // Servers are sorted by name, so when two held servers share a slug, the first by name
        // always wins.
        val server = servers.findByWorkspaceId(workspaceId, Sort.by("name"))
            .firstOrNull { it.name in held && slug(it) == slug } ?: return null
        return Reached(server, tool)
    }

    /** Runs [call] on its server and answers what the tool said; an unknown tool or a server that fails is answered as `{"error": ...}`. */
    fun call(workspaceId: Long, held: Collection<String>, call: ToolCall): String {
        // An unknown or unheld name is answered in the same error shape as a failing server, never
        // thrown.
        val reached = resolve(workspaceId, held, call.name) ?: return error("There is no tool called ${call.name}")
        // Any exception from the client becomes an error answer instead of propagating to the
        // caller.
        return runCatching { client.call(reached.server, reached.tool, call.arguments) }.getOrElse {
            log.info("MCP tool {} failed: {}", call.name, it.message)
            error("The MCP server ${reached.server.name} did not answer: ${it.message ?: it}")
        }
    }

    private fun error(text: String): String = json.writeValueAsString(mapOf("error" to text))

    companion object {
        // A slug never contains `__`, because runs of other characters collapse to one underscore.
        // The first separator in a name therefore always ends the slug.
        const val SEPARATOR = "__"

        /** The server's name in lower case with every run of other characters as one underscore: "Git Hub!" is `git_hub`. */
        fun slug(server: McpServer): String =
            server.name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "mcp${server.id}" }
    }
}

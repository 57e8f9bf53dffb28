/*
 * Answers a GraphQL query with the tool catalogue: specs from OrknuxTools, McpLentTools and each
 * workspace that WorkspaceAccess lets the caller see, keeping the first spec per name. Each
 * becomes a view with a summary, read-only flag and source, sorted read-only first, then by name.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.agent.PluginToolCaller
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

@Controller
class McpToolCatalogAPI(
    private val tools: OrknuxTools,
    private val lent: McpLentTools,
    private val workspaces: WorkspaceRepository,
    private val access: WorkspaceAccess,
    private val plugins: PluginToolCaller,
) {

    /** The full catalogue: built-in, caller-lent and every tool shared by a visible workspace. De-duplicated by name. */
    @QueryMapping
    fun mcpTools(): List<McpToolView> {
        // Names offered under the scope built with false count as read-only, whatever their own
        // spec says.
        val reading = tools.specs(OrknuxScope(0L, false)).map { it.name }.toSet()
        val alsoReading = lent.specs().map { it.name }.toSet() +
                setOf("memory_search", "find_connections")

        // A workspace whose catalogue cannot be loaded contributes nothing.
        val fromWorkspaces = workspaces.findAll()
            .filter { access.canSee(it) }
            .flatMap { runCatching { lent.catalog(requireNotNull(it.id)) }.getOrDefault(emptyList()) }

        val surface = tools.specs(OrknuxScope(0L, true))
        // Lent and hard-coded names count as built-in too, so they never show as plugin or
        // workspace tools.
        val builtinNames = (surface + lent.specs()).map { it.name }.toSet() + alsoReading
        // If listing plugins fails, no name is classed PLUGIN.
        val pluginNames = runCatching { plugins.all().map { it.name }.toSet() }.getOrDefault(emptySet())
        // Concatenation order decides which spec survives distinctBy: surface first, then lent,
        // then workspace.
        return (surface + lent.specs() + fromWorkspaces)
            .distinctBy { it.name }
            .map {
                McpToolView(
                    name = it.name,
                    summary = it.summary ?: firstSentence(it.description),
                    readOnly = it.name in reading || it.name in alsoReading || it.readOnly,
                    source = sourceOf(builtinNames, pluginNames, it.name),
                )
            }
            .sortedWith(compareBy({ !it.readOnly }, { it.name }))
    }

    private fun sourceOf(builtin: Set<String>, plugin: Set<String>, name: String): McpToolSource = when {
        // Built-in is checked first, and a double underscore outranks plugin membership.
        name in builtin -> McpToolSource.BUILT_IN
        "__" in name -> McpToolSource.MCP_SERVER
        name in plugin -> McpToolSource.PLUGIN
        else -> McpToolSource.WORKSPACE
    }

    private fun firstSentence(text: String): String {
        val flat = text.trim()
        // Stops at the first . ! or ? followed by whitespace or the end, so "v1.2 ok" has no match
        // and stays whole, capped at 200 characters.
        val match = Regex("^(.+?[.!?])(\\s|$)").find(flat)
        return (match?.groupValues?.get(1) ?: flat).take(200)
    }
}

package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.connection.McpServerRepository
import io.telrarel.orknux.connector.connection.WorkspaceConnectionRepository
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentToolRepository
import io.telrarel.orknux.server.agent.AgentType
import io.telrarel.orknux.server.agent.McpToolCaller
import io.telrarel.orknux.server.agent.PluginToolCaller
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.chat.FormatValidator
import io.telrarel.orknux.server.chat.LinkTools
import io.telrarel.orknux.server.embedded.EmbeddedCapabilities
import io.telrarel.orknux.server.memory.MemoryCatalogRepository
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Component

/**
 * The tools a workspace lends over MCP: a few embedded plugin tools, format validation, the link
 * tools, and the workspace tools a stand-in agent may reach.
 */
@Component
class McpLentTools(
    private val embedded: ObjectProvider<EmbeddedCapabilities>,
    private val validator: FormatValidator,
    private val links: LinkTools,
    private val agentTools: ObjectProvider<AgentTools>,
    private val memoryCatalogs: MemoryCatalogRepository,
    private val mcpServers: McpServerRepository,
    private val connections: WorkspaceConnectionRepository,
    private val workspaceTools: AgentToolRepository,
    private val pluginTools: PluginToolCaller,
    private val mcpTools: McpToolCaller
) {

    /** A stand-in agent named [who] in [workspaceId], holding every memory catalogue, connection
     * and tool of the workspace, and its MCP servers when [servers] is set. */
    private fun standIn(workspaceId: Long, who: String, servers: Boolean = true): Agent {
        val agent = Agent(workspaceId = workspaceId, name = who, type = AgentType.LLM).apply {
            memoryCatalogs = this@McpLentTools.memoryCatalogs.findByWorkspaceIdOrderByNameAsc(workspaceId).map { it.name }.toMutableList()
            if (servers) mcpServers = this@McpLentTools.mcpServers.findByWorkspaceId(workspaceId, Sort.by("name")).map { it.name }.toMutableList()
            // Connections without an id are skipped.
            connections = this@McpLentTools.connections.findByWorkspaceId(workspaceId, Sort.by("name"))
                .mapNotNull { it.id }.toMutableList()
            // Every workspace and plugin tool by name, plus `find_connections`.
            tools = (workspaceTools.findByWorkspaceId(workspaceId, Pageable.unpaged()).content.map { it.name } +
                pluginTools.all().map { it.name } + "find_connections").distinct().toMutableList()
        }
        return agent
    }

    /**
     * Whether a stand-in may reach a tool: memory tools, `find_connections` and `mcp_status`
     * always, otherwise its own tools or a tool of one of its MCP servers.
     */
    private fun reach(agent: Agent, name: String): Boolean = when {
        name.startsWith("memory_") -> true
        name == "find_connections" -> true
        name == "mcp_status" -> true
        // An agent reaches its own tools by exact name.
        name in agent.tools -> true
        // A tool reached through one of the agent's MCP servers.
        mcpTools.resolve(agent.workspaceId, agent.mcpServers, name) != null -> true
        else -> false
    }

    /**
     * The stand-in for [who] and the workspace tool specs it may reach; without [mayWrite] only
     * read-only ones, `memory_search` and `find_connections`.
     */
    private fun reaching(workspaceId: Long, who: String, mayWrite: Boolean): Pair<Agent, List<ToolSpec>> {
        val agent = standIn(workspaceId, who)
        val offered = agentTools.`object`.specsFor(agent).filter { reach(agent, it.name) }
        // Without write access, `memory_search` and `find_connections` stay offered even if not
        // marked read-only; every other tool must be read-only.
        val specs = offered.filter { mayWrite || it.readOnly || it.name == "memory_search" || it.name == "find_connections" }
        return agent to specs
    }

    /** Whether an embedded plugin tool is lent over this wire: the `date_` tools and a few renderers. */
    private fun lentEmbedded(name: String): Boolean = name.startsWith("date_") || name in setOf(
        "markdown_toText", "charts_render", "diagram_render")

    /**
     * Every workspace tool a stand-in may reach, plus one wildcard entry per MCP server of the
     * workspace.
     */
    fun catalog(workspaceId: Long): List<ToolSpec> {
        val agent = standIn(workspaceId, "", servers = false)
        val own = agentTools.`object`.specsFor(agent).filter { reach(agent, it.name) }
        // A wildcard name is the server slug followed by `__*`, marked writable because the
        // server's own tools are not inspected.
        val friends = mcpServers.findByWorkspaceId(workspaceId, Sort.by("name")).map { server ->
            ToolSpec("${McpToolCaller.slug(server)}__*",
                "Every tool the MCP server ${server.name} offers.", readOnly = false)
        }
        return own + friends
    }

    /** The tools lent to every caller: the lent embedded tools, format validation and the link tools. */
    fun specs(): List<ToolSpec> =
        embedded.`object`.toolSpecs().filter { lentEmbedded(it.name) } + AgentTools.VALIDATE_SPEC + links.shed().specs()

    /** The plain tools plus the workspace tools [who] may reach that are not already among them. */
    fun specs(workspaceId: Long, who: String, mayWrite: Boolean): List<ToolSpec> {
        val shelf = specs()
        val taken = shelf.map { it.name }.toSet()
        // A workspace tool whose name matches a plain tool is dropped, so the plain tool wins both
        // in the listing and in `run`, whose earlier branches catch it first.
        return shelf + reaching(workspaceId, who, mayWrite).second.filter { it.name !in taken }
    }

    /** Whether a name is one of the plain tools. */
    fun handles(name: String): Boolean = specs().any { it.name == name }

    /**
     * The answer is always a string; with no write flag only read-only workspace tools can run.
     */
    fun run(workspaceId: Long, name: String, arguments: String, who: String = "",
            mayWrite: Boolean = false, sessionId: Long? = null): String =
        when {
            // Format validation and `app_link` are answered before the embedded and workspace
            // checks, so a workspace tool with either name never runs here.
            name == "validate_format" -> validator.check(arguments)
            name == "app_link" -> links.shed().run(ToolCall("mcp", name, arguments))
            // Only embedded tools passing `lentEmbedded` run here; other embedded names fall
            // through to the workspace branch.
            lentEmbedded(name) -> embedded.`object`.run(name, arguments, workspaceId, null)
            else -> {
                val (agent, offered) = reaching(workspaceId, who, mayWrite)
                // A workspace tool runs only if it was offered.
                if (offered.none { it.name == name }) """{"error":"There is no tool called $name"}"""
                else agentTools.`object`.run(agent, ToolCall("mcp", name, arguments), sessionId)
            }
        }
}

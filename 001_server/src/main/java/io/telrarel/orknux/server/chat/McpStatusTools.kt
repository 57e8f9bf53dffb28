/*
 * Serves one read-only tool that reports the MCP servers of the agent's workspace, optionally
 * narrowed by a name fragment, and can check a single server again on request. run parses the
 * arguments, loads the workspace's servers from McpServerService, filters them and checks at most
 * one again. It then reads that server back, so the report shows what the check left. line turns
 * each server into a map for the JSON answer, and it also says whether the agent holds that
 * server. An empty workspace or a name that matches nothing gets an empty list with a note
 * instead.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.connection.McpServerService
import io.telrarel.orknux.connector.connection.McpServerView
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import java.net.URI
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Lets the agent report the status of its workspace's MCP servers, and check a single named one
 * again on request.
 */
@Service
class McpStatusTools(
    private val servers: McpServerService,
    private val mapper: ObjectMapper,
) {
    /** The tool as it is offered to the model. */
    val spec: ToolSpec =
        ToolSpec(
            name = STATUS,
            description =
                "Says the status of this workspace's MCP servers - every one of them, not only those you " +
                    "were given: whether each was reachable at its last check, when that was, what the check " +
                    "said, and how many tools it offered - and whether you hold it. Use it when an MCP tool " +
                    "fails or seems to be missing, or when asked whether a server is up. A server you do not " +
                    "hold is one you cannot call; say so, or ask for it, rather than calling it. Name a " +
                    "server and pass check to check it again now instead of reading the last result.",
            parameters =
                listOf(
                    ToolParameterSpec(
                        name = NAME,
                        description = "One server's name, or part of it. Left out, every server is listed.",
                        required = false,
                    ),
                    ToolParameterSpec(
                        name = CHECK,
                        description =
                            "True to check the named server again now - a call to it - rather than report the last " +
                                "check. Needs a name that picks out one server; otherwise the last results are reported.",
                        required = false,
                        schema = mapOf("type" to "boolean"),
                    ),
                ),
            readOnly = true,
        )

    fun handles(name: String) = name == STATUS

    fun run(
        agent: Agent,
        arguments: String,
    ): String {
        // Blank arguments become "{}". JSON that cannot be parsed leaves args null, which reads as
        // no name and no check, so every server is listed from its last results.
        val args = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
        val asked = args?.path(NAME)?.takeIf { it.isString }?.stringValue()?.trim().orEmpty()
        // check is accepted as a JSON boolean or as the string "true" after trimming, compared
        // case-sensitively; anything else, such as "yes" or 1, counts as false.
        val checkNow =
            args?.path(CHECK)?.let { node ->
                when {
                    node.isBoolean -> node.booleanValue()
                    node.isString -> node.stringValue().trim() == "true"
                    else -> false
                }
            } ?: false

        val all = servers.mcpServers(agent.workspaceId)
        if (all.isEmpty()) {
            return mapper.writeValueAsString(
                linkedMapOf(
                    "servers" to emptyList<Any>(),
                    "note" to "This workspace has no MCP servers. They are added under Integrations > MCP servers.",
                ),
            )
        }

        // Matching is by case-insensitive substring, so "doc" picks both "Docs" and
        // "docs-archive".
        val matching = if (asked.isEmpty()) all else all.filter { it.name.contains(asked, ignoreCase = true) }
        // The note names every server in the workspace so the model can try again with a real
        // name.
        if (matching.isEmpty()) {
            return mapper.writeValueAsString(
                linkedMapOf(
                    "servers" to emptyList<Any>(),
                    "note" to
                        "No MCP server here is called \"$asked\". The workspace has: " +
                        all.joinToString(", ") { it.name } + ".",
                ),
            )
        }

        // Only a server picked out by a name is checked again; otherwise the last results stand.
        val one = matching.singleOrNull { it.name.equals(asked, ignoreCase = true) } ?: matching.singleOrNull()
        // An exact name wins over substring matches. With "docs" and "docs-archive", the name
        // "docs" picks "docs", but "doc" matches two and neither exactly, so nothing is checked. A
        // check asked without a name is never run, even when the workspace has only one server.
        val checked = if (one != null && checkNow && asked.isNotEmpty()) one.id else null

        // The order of matching is kept; only the checked server's entry is swapped for its state
        // after the check.
        val now =
            matching.map { server ->
                if (server.id != checked) {
                    server
                } else {
                    // A failed check is only logged; the server is read again either way to report
                    // what the check left behind.
                    runCatching { servers.checkMcpServer(server.id) }
                        .onFailure { log.info("Checking MCP server {} for agent {} failed: {}", server.name, agent.name, it.message) }
                    // If the server cannot be read back, the view from before the check is
                    // reported.
                    servers.mcpServer(server.id) ?: server
                }
            }

        val answer = linkedMapOf<String, Any?>("servers" to now.map { line(agent, it) })
        // The note appears only when a check was asked for but no single server was picked out.
        if (checkNow && checked == null) {
            answer["note"] =
                "Nothing was checked: these are the last results. A check is of one server - pass a " +
                "name that picks out exactly one."
        }
        return mapper.writeValueAsString(answer)
    }

    /**
     * linkedMapOf keeps the keys in this order in the JSON, and nullable fields are passed through
     * as they are.
     */
    private fun line(
        agent: Agent,
        server: McpServerView,
    ): Map<String, Any?> =
        linkedMapOf(
            "name" to server.name,
            "description" to server.description,
            // Only the host of the address is reported, not the rest of it.
            "host" to host(server.address),
            "youHoldIt" to agent.mcpServers.contains(server.name),
            // A server never checked is reported as such, not as unreachable.
            "state" to
                when (server.reachable) {
                    true -> "reachable"
                    false -> "unreachable"
                    null -> "not checked yet"
                },
            "lastCheckedAt" to server.lastCheckedAt,
            "checkSaid" to server.checkDetail,
            "toolCount" to server.toolCount,
            "credential" to
                when {
                    // The missing-secret case is tested first, so it wins even when secretSet or a
                    // secret variable id is also present.
                    server.secretVariableMissing -> "the workspace secret it reads is gone"
                    server.secretSet || server.secretVariableId != null -> "set"
                    else -> "none"
                },
        )

    /**
     * An address that fails to parse gives null rather than failing the whole call, and so does a
     * parsed one that has no host part.
     */
    private fun host(address: String): String? = runCatching { URI(address).host }.getOrNull()

    companion object {
        const val STATUS = "mcp_status"
        const val NAME = "name"
        const val CHECK = "check"
        private val log = LoggerFactory.getLogger(McpStatusTools::class.java)
    }
}

package io.telrarel.orknux.connector.connection

import io.telrarel.orknux.server.variable.WorkspaceVariableRepository
import java.net.URI
import java.time.OffsetDateTime
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Sort
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * A workspace's outside MCP servers: adding one, checking whether it answers (the verdict is kept
 * on the server's row), and reading the tools it offers.
 */
@Service
class McpServerService(
    private val servers: McpServerRepository,
    private val client: McpServerClient,
    private val variables: WorkspaceVariableRepository,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** The workspace's MCP servers, by name. */
    fun mcpServers(workspaceId: Long): List<McpServerView> =
        servers.findByWorkspaceId(workspaceId, Sort.by("name")).map(::view)

    fun mcpServer(id: Long): McpServerView? = servers.findByIdOrNull(id)?.let(::view)

    @Transactional
    fun createMcpServer(workspaceId: Long, input: McpServerInput): McpServerView {
        // The name is trimmed and must be 1 to 255 characters; the exception shows it as given.
        val name = input.name.trim().takeIf { it.isNotEmpty() && it.length <= 255 } ?: throw McpServerNameInvalidException(input.name)
        // Uniqueness is per workspace, so two workspaces may each have a server of the same name.
        if (servers.findByWorkspaceIdAndName(workspaceId, name) != null) throw McpServerNameTakenException(name)
        // Only scheme and host are checked on adding; resolving the host and refusing link-local
        // addresses wait for the client's vet.
        val address = input.address.trim()
        val uri = runCatching { URI(address) }.getOrNull()
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) {
            throw McpServerAddressInvalidException(input.address)
        }
        return view(
            servers.save(
                McpServer(
                    workspaceId = workspaceId,
                    name = name,
                    address = address,
                    description = input.description?.takeIf { it.isNotBlank() },
                    secret = input.secret?.takeIf { it.isNotEmpty() },
                ),
            ),
        )
    }

    /** Asks the server for its tools now and keeps what came of it: reachable with its tool count, or not with why. */
    @Transactional
    fun checkMcpServer(id: Long): McpServerView {
        val server = servers.findByIdOrNull(id) ?: throw McpServerNotFoundException(id)
        // Any failure, including a refused address or a timeout, is recorded on the row rather
        // than thrown.
        runCatching { client.tools(server) }.fold(
            { tools ->
                server.reachable = true
                server.toolCount = tools.size
                // One tool reads "offers 1 tool", three read "offers 3 tools".
                server.checkDetail = "Answers and offers ${tools.size} tool${if (tools.size == 1) "" else "s"}."
            },
            { failure ->
                log.info("MCP server {} did not answer: {}", server.name, failure.message)
                // toolCount is left as it was after the last successful check.
                server.reachable = false
                server.checkDetail = "Does not answer: ${reason(failure)}"
            },
        )
        // Stamped on success and failure alike.
        server.lastCheckedAt = OffsetDateTime.now()
        return view(servers.save(server))
    }

    /** The tools the server offers now, by name. */
    fun tools(id: Long): List<McpServerToolView> {
        val server = servers.findByIdOrNull(id) ?: throw McpServerNotFoundException(id)
        // Each call asks the server again; nothing kept from the last check is reused.
        return client.tools(server).map { McpServerToolView(it.name(), it.description()) }.sortedBy { it.name }
    }

    /** The innermost message, where the SDK wraps the one that says what went wrong. */
    private fun reason(failure: Throwable): String =
        generateSequence(failure) { it.cause }.mapNotNull { it.message?.takeIf(String::isNotBlank) }.lastOrNull() ?: failure.toString()

    /**
     * secretVariableMissing is true only when a variable id is set and no variable with that id
     * exists.
     */
    private fun view(server: McpServer): McpServerView =
        McpServerView(server, secretVariableMissing = server.secretVariableId?.let { !variables.existsById(it) } ?: false)
}

package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.McpServerInput
import io.telrarel.orknux.connector.connection.McpServerService
import io.telrarel.orknux.connector.connection.McpServerToolView
import io.telrarel.orknux.connector.connection.McpServerView
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/**
 * A workspace's MCP servers: whoever sees the workspace reads them, checks them and lists their
 * tools; its administrators add them.
 */
@Controller
class McpServerAPI(
    private val servers: McpServerService,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {
    @QueryMapping
    fun mcpServers(@Argument workspaceId: Long): List<McpServerView> {
        access.requireVisible(workspaceId)
        return servers.mcpServers(workspaceId)
    }

    @QueryMapping
    fun mcpServer(@Argument id: Long): McpServerView? {
        // An unknown id answers null here, while the tools query and the check refuse it with
        // McpServerNotFoundException.
        val server = servers.mcpServer(id) ?: return null
        access.requireVisible(server.workspaceId)
        return server
    }

    @QueryMapping
    fun mcpServerTools(@Argument id: Long): List<McpServerToolView> {
        // The server is loaded only to learn its workspace for the visibility check; the tools are
        // then fetched by id.
        access.requireVisible(held(id).workspaceId)
        return servers.tools(id)
    }

    @MutationMapping
    fun createMcpServer(@Argument workspaceId: Long, @Argument input: McpServerInput): McpServerView {
        access.requireAdministers(workspaceId)
        val made = servers.createMcpServer(workspaceId, input)
        // The audit names the server by the name it was saved with.
        audit.record(workspaceId, WorkspaceAuditCategory.INTEGRATION, "MCP Server ${made.name} added")
        return made
    }

    @MutationMapping
    fun checkMcpServer(@Argument id: Long): McpServerView {
        // Checking needs only visibility of the workspace, not administration.
        access.requireVisible(held(id).workspaceId)
        return servers.checkMcpServer(id)
    }

    /**
     * Throws instead of answering null, so callers always get a workspace to check against.
     */
    private fun held(id: Long): McpServerView = servers.mcpServer(id) ?: throw McpServerNotFoundException(id)
}

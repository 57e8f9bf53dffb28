package io.telrarel.orknux.connector.connection

import java.time.format.DateTimeFormatter

/**
 * An MCP server as GraphQL's `McpServer` and the agents' status tool read it: its last check's
 * verdict, and whether it holds a secret, never the secret.
 */
data class McpServerView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val description: String?,
    val address: String,
    val reachable: Boolean?,
    val lastCheckedAt: String?,
    val checkDetail: String?,
    val toolCount: Int?,
    val secretSet: Boolean,
    val secretVariableId: Long?,
    /** Whether the workspace variable the secret is read from is gone. */
    val secretVariableMissing: Boolean,
) {
    /**
     * Takes a saved server only: requireNotNull throws for one with no id. A null or blank secret
     * reads as unset. lastCheckedAt keeps its offset, in ISO form.
     */
    constructor(server: McpServer, secretVariableMissing: Boolean) : this(
        id = requireNotNull(server.id),
        workspaceId = server.workspaceId,
        name = server.name,
        description = server.description,
        address = server.address,
        reachable = server.reachable,
        lastCheckedAt = server.lastCheckedAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
        checkDetail = server.checkDetail,
        toolCount = server.toolCount,
        secretSet = !server.secret.isNullOrBlank(),
        secretVariableId = server.secretVariableId,
        secretVariableMissing = secretVariableMissing,
    )
}

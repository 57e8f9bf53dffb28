package io.telrarel.orknux.server.mcp

/**
 * Per-request Orknux authority for MCP tools.
 */
data class OrknuxScope(
    val workspaceId: Long,
    /** Whether this caller may mutate. */
    val mayWrite: Boolean = false,
    /** Whether the actor is watched. */
    val watched: Boolean = false,
    val actor: String? = null,
    val session: Long? = null,
    val documentTurn: String? = null,
    val diagramTurn: String? = null,
)

package io.telrarel.orknux.server.mcp

/**
 * A page of MCP sessions with paging details, plus [connectedCount], a count of
 * connected sessions.
 */
data class McpSessionPage(
    /** The requested slice of matching sessions. */
    val content: List<McpSessionView>,
    val page: Int,
    val size: Int,
    /** How many sessions match in total. */
    val totalElements: Int,
    val totalPages: Int,
    /** How many sessions are currently connected. */
    val connectedCount: Int,
)

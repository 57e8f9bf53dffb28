package io.telrarel.orknux.server.mcp

/** A page of the request log. */
data class McpCallPage(
    val content: List<McpCallView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
)

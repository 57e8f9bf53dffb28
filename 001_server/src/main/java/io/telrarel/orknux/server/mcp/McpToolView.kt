/*
 * One catalogue row that mcpTools returns to GraphQL clients.
 */
package io.telrarel.orknux.server.mcp

data class McpToolView(
    val name: String,
    val summary: String,
    val readOnly: Boolean,
    val source: McpToolSource,
)

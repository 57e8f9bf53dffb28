package io.telrarel.orknux.connector.connection

/** One tool an MCP server offers, under the name the server gives it. */
data class McpServerToolView(
    val name: String,
    val description: String?,
)

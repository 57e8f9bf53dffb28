package io.telrarel.orknux.connector.connection

/** An MCP server as given to add one to a workspace. */
data class McpServerInput(
    val name: String,
    val address: String,
    val description: String? = null,
    val secret: String? = null,
)

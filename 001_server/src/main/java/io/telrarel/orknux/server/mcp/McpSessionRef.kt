package io.telrarel.orknux.server.mcp

/**
 * A minimal reference to an MCP session: its row id and its session key.
 * [McpSessionView] is the fuller picture.
 */
data class McpSessionRef(val id: Long, val key: String)

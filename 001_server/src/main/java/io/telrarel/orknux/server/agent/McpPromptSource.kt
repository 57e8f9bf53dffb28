package io.telrarel.orknux.server.agent

/** The MCP server prompt a skill is read from, by the server's name and the prompt's. */
data class McpPromptSource(val server: String, val prompt: String)

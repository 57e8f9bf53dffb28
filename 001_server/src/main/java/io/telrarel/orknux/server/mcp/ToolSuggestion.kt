package io.telrarel.orknux.server.mcp

/** A tool suggested in the quick chat. */
data class ToolSuggestion(val toolId: Long, val name: String, val note: String?, val code: String)

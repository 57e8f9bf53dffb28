package io.telrarel.orknux.server.claude

/** One message the browser sends up with a question. */
data class ClaudeCodeTurnInput(val role: String, val content: String)

package io.telrarel.orknux.server.claude

/**
 * An answer given to Claude Code.
 */
data class ClaudeCodeAnswer(val answer: String)

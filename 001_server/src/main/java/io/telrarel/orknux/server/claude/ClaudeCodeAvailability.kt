package io.telrarel.orknux.server.claude

/**
 * Whether Claude Code is available, and if not, why.
 */
data class ClaudeCodeAvailability(
    val available: Boolean,
    val reason: String?,
)

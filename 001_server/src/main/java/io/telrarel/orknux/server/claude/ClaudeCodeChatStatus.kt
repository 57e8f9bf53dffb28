package io.telrarel.orknux.server.claude

/**
 * Whether Claude Code chats are available, why not if they are not, and whether Claude Code is
 * connected.
 */
data class ClaudeCodeChatStatus(
    val available: Boolean,
    val reason: String?,
    val connected: Boolean,
)

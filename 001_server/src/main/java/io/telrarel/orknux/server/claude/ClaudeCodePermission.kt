package io.telrarel.orknux.server.claude

/**
 * A permission question from the user's own Claude Code.
 *
 * @property requestId Five letters, answered with yes or no followed by them.
 * @property toolName The tool Claude Code wants to use.
 * @property description What it wants to do with it.
 * @property inputPreview The tool's input, shown shortened.
 */
data class ClaudeCodePermission(
    val requestId: String,
    val toolName: String,
    val description: String,
    val inputPreview: String
)

package io.telrarel.orknux.shell

/**
 * Whether this host's Claude Code engine can serve a chat right now, and if not, why.
 */
data class ClaudeCodeStatus(
    val available: Boolean,
    /** Why the engine is off, written for a person; null when there is no reason to give. */
    val reason: String?,
    /** Whether the Claude Code remote is connected. Independent of [available]. */
    val connected: Boolean,
)

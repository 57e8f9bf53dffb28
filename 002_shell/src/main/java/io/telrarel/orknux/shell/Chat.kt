package io.telrarel.orknux.shell

/**
 * A chat with its agent and token usage. A chat with no agent has null agent fields.
 *
 * [inputTokens] counts the tokens the model read, [outputTokens] the ones it wrote. [cachedInputTokens]
 * is the part of the input that came from the cache.
 */
data class Chat(
    val id: String,
    val workspaceId: String,
    val title: String,
    val agentId: String?,
    val agentName: String?,
    val lastMessageAt: String?,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedInputTokens: Long,
    /** The engine this chat runs on. */
    val mode: String,
    /** This chat's own Claude Code session; null while it has none. */
    val llmSessionId: String? = null,
    /** The reasoning effort this chat set for itself; null while it has none. */
    val reasoningEffort: String? = null,
)

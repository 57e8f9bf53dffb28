package io.telrarel.orknux.server.chat

/**
 * A chat session as listed, with the tokens and pictures it has spent.
 */
data class ChatSessionView(
    val id: Long,
    val workspaceId: Long,
    val title: String,
    val pinned: Boolean,
    val modelId: Long?,
    val modelName: String?,
    val agentId: Long?,
    val agentName: String?,
    /** The connector-side session this chat continues; null when there is none. */
    val llmSessionId: Long?,
    /** True when the connector-side session is shared with another chat session. */
    val sharedSession: Boolean = false,
    val createdAt: String,
    val lastMessageAt: String?,
    val spentInputTokens: Long,
    val spentOutputTokens: Long,
    /** Spent input tokens served from the prompt cache. */
    val spentCachedInputTokens: Long = 0L,
    val spentPictures: Int,
    /** Messages in this session not read yet. */
    val unreadCount: Int = 0,
    /** The reasoning effort the session runs at; null when none is set. */
    val reasoningEffort: String? = null,
    /** What produces this session's replies. */
    val mode: ChatMode = ChatMode.DEFAULT,
    /** Who answered in this session, when known. */
    val answeredBy: String? = null,
)

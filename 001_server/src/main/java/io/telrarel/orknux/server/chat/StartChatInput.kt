package io.telrarel.orknux.server.chat

/** Starting a chat: the required workspace plus optional title / origin / agent / session references. */
data class StartChatInput(
    val workspaceId: Long,
    val title: String? = null,
    /** Where the conversation is being opened from. */
    val openedIn: ChatOrigin? = null,
    /** Optional agent reference. */
    val agentId: Long? = null,
    /** Optional LLM session reference. */
    val llmSessionId: Long? = null,
)

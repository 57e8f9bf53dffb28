package io.telrarel.orknux.server.chat

/** An answer in a chat session, with its time taken, token counts and cost. */
data class ChatAnswerView(
    val session: ChatSessionView,
    val answer: ChatMessageView,
    val millis: Long,
    val inputTokens: Long,
    val outputTokens: Long,
    val cost: Double?,
)

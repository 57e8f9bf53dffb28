package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.server.agent.Chattiness

/**
 * Everything a chat reply needs before the first token, resolved once and then handed to
 * whichever caller runs the reply.
 */
data class ChatSendStart(
    val modelId: Long,
    val conversationId: String,
    val turns: List<ChatTurn>,
    val agentId: Long? = null,
    val llmSessionId: Long? = null,
    val compacted: Compacted? = null,
    val reasoningEffort: String? = null,
    val progress: Chattiness? = null,
)

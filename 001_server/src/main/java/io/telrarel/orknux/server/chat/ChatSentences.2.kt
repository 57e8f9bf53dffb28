package io.telrarel.orknux.server.chat

import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.messages.MessageType

private const val MESSAGE_SAMPLE = 600

/**
 * The conversation’s most recent user and assistant messages, labelled "Person" or "Assistant".
 * Blank messages are skipped and each text is truncated to [MESSAGE_SAMPLE] characters.
 */
fun recentTurns(history: ChatMemoryRepository, session: ChatSession, keep: Int): List<Pair<String, String>> {
    // A zero count returns early without reading the history, because takeLast(0) would still have
    // fetched and filtered every message.
    if (keep == 0) return emptyList()
    return history
        .findByConversationId(session.conversationId)
        .filter { it.messageType == MessageType.USER || it.messageType == MessageType.ASSISTANT }
        .mapNotNull { msg ->
            val text = msg.text?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val label = if (msg.messageType == MessageType.USER) "Person" else "Assistant"
            label to text.take(MESSAGE_SAMPLE)
        }
        .takeLast(keep)
}

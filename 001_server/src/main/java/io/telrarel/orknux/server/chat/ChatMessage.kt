package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.attachment.ChatAttachment
import org.springframework.ai.chat.messages.Message

/**
 * One conversation turn as the app sees it.
 */
data class ChatMessage(
    val role: String,
    val content: String,
    /** The name of whoever spoke. */
    val actor: String? = null,
    val takes: List<String> = emptyList(),
    /** The reasoning behind this turn (see [ChatMessageThinking]). */
    val thinking: String? = null,
    /** How long [thinking] took to produce, in milliseconds. */
    val thinkingMillis: Long? = null,
    /** When the turn was stored. */
    val at: String? = null,
    /** What was attached to this turn (see [ChatAttachment]). */
    val attachments: List<ChatAttachment> = emptyList(),
    /** The thing this turn references — see [ItemLink]. */
    val link: ItemLink? = null,
) {
    /**
     * Role is the message type's name in lower case, so USER becomes "user"; null text becomes an
     * empty string, and every other field keeps its default.
     */
    constructor(message: Message) : this(
        role = message.messageType.name.lowercase(),
        content = message.text ?: "",
    )
}

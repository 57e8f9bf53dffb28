package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * What the model reasoned before one answer of a chat, kept beside the chat memory (which holds only
 * the words) so the chat can show it again; [messageIndex] is the answer's place among the chat's messages.
 */
@Entity
@Table(name = "chat_message_thinking")
class ChatMessageThinking(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "chat_session_id", nullable = false)
    val chatSessionId: Long = 0,
    @Column(name = "message_index", nullable = false)
    var messageIndex: Int = 0,
    @Column(columnDefinition = "text", nullable = false)
    val thinking: String = "",
    val millis: Long? = null,
)

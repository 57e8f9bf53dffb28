package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One stored take of an answer, by its chat session and message index.
 */
@Entity
@Table(name = "chat_answer_take")
class ChatAnswerTake(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "chat_session_id", nullable = false)
    val chatSessionId: Long,
    @Column(name = "message_index", nullable = false)
    val messageIndex: Int,
    @Column(nullable = false, columnDefinition = "text")
    val content: String,
    @Column(name = "taken_at", nullable = false)
    val takenAt: OffsetDateTime = OffsetDateTime.now(),
)

package io.telrarel.orknux.server.chat

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A chat whose answer is being written, kept so that it survives a restart of the
 * process that was writing it.
 */
@Entity
@Table(name = "chat_turn")
class ChatTurnRecord(
    @Id
    @Column(name = "chat_id")
    val chatId: Long,

    /** When the turn was first written down. */
    @Column(name = "started_at", nullable = false)
    val startedAt: OffsetDateTime = OffsetDateTime.now(),

    /** When the turn was last counted as still being answered. */
    @Column(name = "beat_at", nullable = false)
    var beatAt: OffsetDateTime = OffsetDateTime.now(),

    /** How many times this turn has been taken over. */
    @Column(nullable = false)
    var resumes: Int = 0,
)

package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One thing waiting for a session in its inbox, from [dueAt] on, until the session takes it
 * ([deliveredAt]). Kept after delivery, so a session's timers can still be listed.
 */
@Entity
@Table(name = "session_event")
class SessionEvent(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    val kind: SessionEventKind = SessionEventKind.ANSWER,

    @Column(nullable = false, columnDefinition = "text")
    val note: String = "",

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "due_at", nullable = false)
    val dueAt: OffsetDateTime = createdAt,

    @Column(name = "delivered_at")
    var deliveredAt: OffsetDateTime? = null,
)

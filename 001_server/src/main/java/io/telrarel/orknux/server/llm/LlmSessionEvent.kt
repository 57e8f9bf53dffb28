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
 * One line of a session's transcript. A line still being written (a tool awaiting its answer, thinking
 * that grows) is [unfinished]; each change gives it a new [revision], so a watcher can tell it moved.
 */
@Entity
@Table(name = "llm_session_event")
class LlmSessionEvent(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Column(nullable = false)
    val at: OffsetDateTime = OffsetDateTime.now(),

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    val kind: LlmSessionEventKind = LlmSessionEventKind.NOTE,

    @Column(nullable = false, length = 200)
    val actor: String = "",

    @Column(columnDefinition = "text")
    var content: String? = null,

    @Column(columnDefinition = "text")
    var result: String? = null,

    var millis: Long? = null,

    @Column(nullable = false)
    var unfinished: Boolean = false,

    @Column(nullable = false, length = 40)
    var revision: String = "0",
)

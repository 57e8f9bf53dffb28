package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/** One note attached to an LLM session, with its author and time of writing. */
@Entity
@Table(name = "llm_session_note")
class LlmSessionNote(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    @Column(nullable = false, columnDefinition = "text")
    val note: String,

    @Column(name = "written_by", nullable = false, length = 200)
    val writtenBy: String,

    @Column(name = "written_at", nullable = false)
    val writtenAt: OffsetDateTime = OffsetDateTime.now(),
)

package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.security.SecretConverter

import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/** One persisted prompt line of an LLM session. The [message] is stored through
 * [SecretConverter], [throughEventId] is the last event the line accounted for, and
 * [chars] its character weight. The opening line has [opening] set. */
@Entity
@Table(name = "llm_session_prompt")
class LlmSessionPromptLine(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long,

    @Column(name = "turn_no", nullable = false)
    val turnNo: Int,

    @Column(nullable = false)
    val opening: Boolean = false,

    @Convert(converter = SecretConverter::class)
    @Column(nullable = false, columnDefinition = "text")
    val message: String,

    @Column(name = "through_event_id")
    var throughEventId: Long? = null,

    @Column(nullable = false)
    val chars: Int = 0,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)

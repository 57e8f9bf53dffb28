package io.telrarel.orknux.server.llm

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One of a session's scratchpads: a named working file an agent writes in parts and reads back,
 * text, or a file's bytes in Base64 when it has a [contentType].
 */
@Entity
@Table(name = "session_scratchpad")
class SessionScratchpad(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "session_id", nullable = false)
    val sessionId: Long = 0,

    @Column(nullable = false, length = 200)
    val name: String = "",

    @Column(length = 500)
    var description: String? = null,

    @Column(nullable = false, columnDefinition = "text")
    var content: String = "",

    @Column(name = "content_type")
    var contentType: String? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = createdAt,
)

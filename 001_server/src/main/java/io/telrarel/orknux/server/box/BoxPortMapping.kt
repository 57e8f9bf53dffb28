package io.telrarel.orknux.server.box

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
 * One port a box wants to expose to the user, and the user's decision on it.
 * Rows start out `PENDING`.
 */
@Entity
@Table(name = "box_port")
class BoxPortMapping(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(name = "llm_session_id", nullable = false)
    val llmSessionId: Long = 0,

    /** Stored in the `tin_session_id` column. */
    @Column(name = "tin_session_id", nullable = false)
    val boxSessionId: Long = 0,

    @Column(name = "container_port", nullable = false)
    val containerPort: Int = 0,

    @Column(columnDefinition = "text")
    val reason: String? = null,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var state: BoxPortState = BoxPortState.PENDING,

    @Column(name = "host_port")
    var hostPort: Int? = null,

    @Column(columnDefinition = "text")
    var url: String? = null,

    @Column(columnDefinition = "text")
    var note: String? = null,

    @Column(name = "requested_by", length = 255)
    val requestedBy: String? = null,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "decided_at")
    var decidedAt: OffsetDateTime? = null,

    @Column(name = "decided_by", length = 255)
    var decidedBy: String? = null,
)

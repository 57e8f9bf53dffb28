package io.telrarel.orknux.server.workspace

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
 * One line of the audit trail: who changed what, when, and in which workspace (null for the
 * installation itself). Lines are only ever added.
 */
@Entity
@Table(name = "workspace_audit")
class WorkspaceAuditEvent(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id")
    val workspaceId: Long? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val category: WorkspaceAuditCategory,
    @Column(nullable = false, columnDefinition = "text")
    val message: String,
    @Column(nullable = false, length = 255)
    val actor: String,
    /** Whether an agent or the server made the change rather than a person. */
    @Column(nullable = false)
    val automated: Boolean = false,
    @Column(name = "occurred_at", nullable = false)
    val occurredAt: OffsetDateTime = OffsetDateTime.now(),
)

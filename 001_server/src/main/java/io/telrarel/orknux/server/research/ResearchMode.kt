package io.telrarel.orknux.server.research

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
 * One way of answering a research question in a workspace, and the workflow it runs.
 */
@Entity
@Table(name = "research_mode")
class ResearchMode(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val kind: ResearchModeKind,
    @Column(nullable = false, length = 100)
    var name: String,
    @Column(name = "workflow_id")
    var workflowId: Long? = null,
    @Column(nullable = false)
    var position: Int = 0,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)

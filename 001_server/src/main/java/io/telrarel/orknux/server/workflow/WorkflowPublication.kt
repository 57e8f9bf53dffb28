package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** A published version of a workflow's graph: the nodes and edges as JSON, as they were when published. */
@Entity
@Table(name = "workflow_publication")
class WorkflowPublication(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workflowId: Long,
    @Column(nullable = false) val publishedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(nullable = false) val publishedBy: String,
    @Column(columnDefinition = "text", nullable = false) val graph: String,
    val restoredFromId: Long? = null,
)

package io.telrarel.orknux.workflow.execution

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
 * One run of a workflow in a workspace. [graph] holds the edges the run follows, fixed at its start;
 * [carried] is what the run ended with, the output of its last step.
 */
@Entity
@Table(name = "workflow_execution")
class WorkflowExecution(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workspaceId: Long,
    @Column(nullable = false) val workflowId: Long,
    @Column(nullable = false) val workflowName: String,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) var status: ExecutionStatus = ExecutionStatus.RUNNING,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16) val trigger: ExecutionTrigger,
    @Column(columnDefinition = "text") val input: String? = null,
    @Column(columnDefinition = "text") var carried: String? = null,
    @Column(columnDefinition = "text") var error: String? = null,
    @Column(columnDefinition = "text", nullable = false) val graph: String = "{}",
    val ranDraft: Boolean? = null,
    val publicationId: Long? = null,
    val parentExecutionId: Long? = null,
    val startedFrom: Long? = null,
    val startedBy: String? = null,
    @Column(nullable = false) val startedAt: OffsetDateTime = OffsetDateTime.now(),
    var finishedAt: OffsetDateTime? = null,
)

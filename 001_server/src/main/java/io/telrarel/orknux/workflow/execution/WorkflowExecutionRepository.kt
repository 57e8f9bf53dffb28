package io.telrarel.orknux.workflow.execution

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional
import java.time.OffsetDateTime

interface WorkflowExecutionRepository : JpaRepository<WorkflowExecution, Long> {
    /**
     * Lists the runs that a given run started and that stand in one status, for example those of
     * its children still RUNNING.
     */
    fun findByParentExecutionIdAndStatus(parentExecutionId: Long, status: ExecutionStatus): List<WorkflowExecution>

    fun findByStatus(status: ExecutionStatus): List<WorkflowExecution>

    fun findByWorkspaceIdAndWorkflowId(workspaceId: Long, workflowId: Long, page: Pageable): Page<WorkflowExecution>

    fun findFirstByWorkspaceIdAndWorkflowIdOrderByStartedAtDesc(workspaceId: Long, workflowId: Long): WorkflowExecution?

    /** Ends a run that is still RUNNING; answers 0 when it had already ended, so it ends once. */
    @Modifying
    @Transactional
    @Query(
        "update WorkflowExecution e set e.status = :status, e.carried = :carried, e.error = :error, e.finishedAt = :at " +
            "where e.id = :id and e.status = io.telrarel.orknux.workflow.execution.ExecutionStatus.RUNNING",
    )
    /**
     * The update only counts as a win when it returns 1, meaning this call ended the run; 0 means
     * another caller ended it first. This is a bulk update, so entities already loaded keep their
     * old status and carried value until they are read again.
     */
    fun end(id: Long, status: ExecutionStatus, carried: String?, error: String?, at: OffsetDateTime): Int
}

/*
 * Spring delivers each run-end event to the listener, which reloads the execution and records an
 * error only when its status is FAILED.
 */
package io.telrarel.orknux.server.errors

import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.RunEnded
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository
import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

@Component
class FailedRunRecorder(
    private val executions: WorkflowExecutionRepository,
    private val errors: ErrorRecorder
) {
    @EventListener
    fun ended(event: RunEnded) {
        // The event carries only the id; a missing execution is skipped.
        val run = executions.findByIdOrNull(event.executionId) ?: return

        if (run.status != ExecutionStatus.FAILED) {
            return
        }

        // The subject is the workflow name; a null run error gets a generic message.
        errors.record(
            workspaceId = run.workspaceId,
            source = ErrorSource.RUN,
            subject = run.workflowName,
            message = run.error ?: "The run failed.",
            executionId = run.id
        )
    }
}

package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.workflow.execution.ExecutionEngine
import io.telrarel.orknux.workflow.execution.ExecutionService
import io.telrarel.orknux.workflow.execution.ExecutionStatus
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import io.telrarel.orknux.workflow.execution.RunEnded
import io.telrarel.orknux.workflow.execution.StepParked
import io.telrarel.orknux.workflow.execution.WorkflowExecutionRepository

import org.springframework.context.event.EventListener
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * When a run ends, wakes the run that called it and, if the run was stopped, asks its
 * still-running called runs to stop as well.
 *
 * When a step parks on a called run that is no longer running, wakes the parked run.
 */
@Component
class CalledRunWake(
    private val executions: WorkflowExecutionRepository,
    private val steps: ExecutionStepRepository,
    private val engine: ExecutionEngine,
    private val service: ExecutionService,
) {
    @EventListener
    fun ended(event: RunEnded) {
        // A run that can no longer be found wakes nobody. The event is dropped.
        val run = executions.findByIdOrNull(event.executionId) ?: return
        run.parentExecutionId?.let { engine.wake(it) }
        if (run.status == ExecutionStatus.STOPPED) {
            // Stopping passes down only to children still RUNNING. Those already ended need
            // nothing, and each child that stops in turn raises its own RunEnded.
            executions.findByParentExecutionIdAndStatus(event.executionId, ExecutionStatus.RUNNING)
                .forEach { child -> child.id?.let { service.requestStop(it) } }
        }
    }

    @EventListener
    fun parked(event: StepParked) {
        // Nothing happens unless the step exists and points at a called run that can be loaded.
        val step = steps.findByExecutionIdAndNodeKey(event.executionId, event.nodeKey) ?: return
        val child = step.childExecutionId?.let { executions.findByIdOrNull(it) } ?: return

        // The called run may have ended before this step parked, so its RunEnded wake already
        // passed. Waking here keeps the parent from waiting forever.
        if (child.status != ExecutionStatus.RUNNING) engine.wake(event.executionId)
    }
}

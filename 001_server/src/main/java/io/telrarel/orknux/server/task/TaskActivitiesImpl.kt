/*
 * Runs one turn of a background task's loop by task id and turns its outcome into a report telling
 * the workflow whether to continue, after what delay, and with which step timeout.
 */
package io.telrarel.orknux.server.task

import io.telrarel.orknux.workflow.execution.StepRecovery
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.stereotype.Component

/** A task step: one [TaskLoop.advance] turn, with the step timeout from [StepRecovery]. */
@Component
@ConditionalOnProperty(name = ["orknux.temporal.enabled"], havingValue = "true", matchIfMissing = true)
class TaskActivitiesImpl(
    private val loop: TaskLoop,
    private val recovery: StepRecovery,
) : TaskActivities {

    override fun advanceTask(plan: TaskPlan): TaskTurnReport {
        val timeout = recovery.stepTimeoutSeconds()
        // Working continues with no delay, Parked continues after turn.after in whole seconds, and
        // Over stops, leaving the report's other fields at their defaults.
        return when (val turn = loop.advance(plan.taskId)) {
            is TaskTurn.Working -> TaskTurnReport(true, null, timeout)
            is TaskTurn.Parked -> TaskTurnReport(true, turn.after.toSeconds(), timeout)
            is TaskTurn.Over -> TaskTurnReport(false)
        }
    }
}

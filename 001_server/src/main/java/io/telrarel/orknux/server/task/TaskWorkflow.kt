package io.telrarel.orknux.server.task

import io.temporal.workflow.SignalMethod
import io.temporal.workflow.WorkflowInterface
import io.temporal.workflow.WorkflowMethod

/** A background task on Temporal: its turns, one activity each, until one says it is over. */
@WorkflowInterface
interface TaskWorkflow {
    /**
     * One run per task; it returns once a turn reports that the task should not continue.
     */
    @WorkflowMethod
    fun run(plan: TaskPlan)

    /** Wakes a parked task to take its next turn now. */
    @SignalMethod
    fun nudge()
}

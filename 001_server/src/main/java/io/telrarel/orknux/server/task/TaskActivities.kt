package io.telrarel.orknux.server.task

import io.temporal.activity.ActivityInterface
import io.temporal.activity.ActivityMethod

/** One step of a background task. */
@ActivityInterface
interface TaskActivities {
    /**
     * Called once per turn; the returned report tells the workflow whether to step again, and
     * when.
     */
    @ActivityMethod
    fun advanceTask(plan: TaskPlan): TaskTurnReport
}

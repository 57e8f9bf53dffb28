package io.telrarel.orknux.server.task

import io.temporal.activity.ActivityOptions
import io.temporal.common.RetryOptions
import io.temporal.workflow.Workflow
import java.time.Duration

/**
 * Steps a task through [TaskActivities.advanceTask]: again at once while it works, after the
 * report's delay (or a nudge) while it is parked, and not at all once it is over. Each step may
 * take the timeout the last report gave, the plan's at first.
 */
class TaskWorkflowImpl : TaskWorkflow {

    /**
     * Set by nudge(). It is cleared before each wait, so only a nudge that arrives during that
     * wait ends it early.
     */
    private var nudged = false

    override fun run(plan: TaskPlan) {
        // The first turn may take an hour (3,600 s) unless the plan gives a timeout.
        var timeout = plan.turnTimeoutSeconds ?: FIRST_TIMEOUT_SECONDS
        while (true) {
            // The stub is rebuilt every turn so that it carries the latest timeout.
            val activities = Workflow.newActivityStub(
                TaskActivities::class.java,
                ActivityOptions.newBuilder()
                    .setStartToCloseTimeout(Duration.ofSeconds(timeout))
                    .setRetryOptions(RetryOptions.newBuilder().setMaximumAttempts(ATTEMPTS).build())
                    .build(),
            )
            val report = activities.advanceTask(plan)
            if (!report.`continue`) return
            report.timeoutSeconds?.let { timeout = it }
            // A missing, zero or negative delay means the next turn starts at once.
            report.afterSeconds?.takeIf { it > 0 }?.let { seconds ->
                nudged = false
                // Returns when the delay passes or when nudged becomes true, whichever comes
                // first.
                Workflow.await(Duration.ofSeconds(seconds)) { nudged }
            }
        }
    }

    override fun nudge() {
        nudged = true
    }

    private companion object {
        const val FIRST_TIMEOUT_SECONDS = 3_600L
        /**
         * Each turn gets three attempts in all, counting the first.
         */
        const val ATTEMPTS = 3
    }
}

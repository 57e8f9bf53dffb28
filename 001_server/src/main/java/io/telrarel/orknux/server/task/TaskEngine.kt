package io.telrarel.orknux.server.task

/** Drives a task's workflow. */
interface TaskEngine {
    /** Starts the task's workflow. */
    fun begin(taskId: Long)

    /** Asks the running workflow to step now. */
    fun nudge(taskId: Long)

    /** Recovers the task's workflow; returns whether it did. */
    fun recover(taskId: Long): Boolean
}

package io.telrarel.orknux.server.task

/** Where a background task stands: queued, taking turns, waiting on a person, or ended one of three ways. */
enum class TaskStatus { QUEUED, RUNNING, WAITING, DONE, FAILED, STOPPED;

    /** Whether the task has ended and takes no more turns. */
    val over: Boolean get() = this == DONE || this == FAILED || this == STOPPED
}

package io.telrarel.orknux.server.attachment

/**
 * The time a queued task waits cannot be set on an installation that runs its tasks on Temporal.
 */
class TaskSweepNotConfigurableException : RuntimeException(
    "This installation runs its tasks on Temporal, where how long a queued task waits is not set here"
)

package io.telrarel.orknux.workflow.execution

/** A step is waiting: for time to pass or for the run it called. */
data class StepParked(val executionId: Long, val nodeKey: String)

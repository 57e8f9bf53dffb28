package io.telrarel.orknux.workflow.execution

/** A run has ended: completed, failed or stopped. */
data class RunEnded(val executionId: Long)

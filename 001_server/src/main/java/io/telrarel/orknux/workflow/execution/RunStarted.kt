package io.telrarel.orknux.workflow.execution

/** A run has started; [carriedOn] when it picks up an earlier run at [resumedAt]. */
data class RunStarted(val executionId: Long, val carriedOn: Boolean = false, val resumedAt: String? = null)

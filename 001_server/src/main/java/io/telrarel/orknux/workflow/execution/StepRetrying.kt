package io.telrarel.orknux.workflow.execution

import java.time.Duration

/** A failed step will be tried again after [wait], as attempt [attempt] of [attempts]. */
data class StepRetrying(
    val executionId: Long,
    val nodeKey: String,
    val stepName: String,
    val attempt: Int,
    val attempts: Int,
    val wait: Duration,
)

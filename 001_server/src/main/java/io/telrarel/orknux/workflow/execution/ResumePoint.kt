package io.telrarel.orknux.workflow.execution

/**
 * Where a new run picks up an earlier one: at [nodeKey] of run [executionId], with [output] given as
 * that node's output, or with that node run again when none is given.
 */
data class ResumePoint(
    val executionId: Long,
    val nodeKey: String,
    val output: String? = null,
    val carriedByHand: Boolean = false,
)

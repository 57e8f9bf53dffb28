package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.workflow.execution.ExecutionStep

/** One step of a run: its node, where it stands, what it was given and gave, the branch it took and what it spent. */
data class WorkflowRunStepView(
    val nodeKey: String,
    val name: String,
    val kind: NodeKind,
    val status: String,
    val input: String?,
    val output: String?,
    val error: String?,
    val branch: EdgeBranch?,
    val branchKey: String?,
    val attempts: Int,
    val calledRunId: Long?,
    val cost: String?,
    val partlyUnpriced: Boolean,
    val startedAt: String?,
    val finishedAt: String?,
) {
    /**
     * Cost loses trailing zeros and never uses an exponent: 1.2500 becomes "1.25" and 1E+2 becomes
     * "100". childExecutionId is shown as calledRunId.
     */
    constructor(step: ExecutionStep) : this(
        step.nodeKey, step.name, step.kind, step.status.name, step.input, step.output, step.error, step.branch, step.branchKey,
        step.attempts, step.childExecutionId, step.cost?.stripTrailingZeros()?.toPlainString(), step.unpriced,
        step.startedAt?.toString(), step.finishedAt?.toString(),
    )
}

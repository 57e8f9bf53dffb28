package io.telrarel.orknux.workflow.execution

import java.time.Duration

/**
 * What a runner made of a step: its status and output, and for a branching node the edge it leaves
 * by ([branch], with [branchKey] naming a decision's option). A waiting result parks the step for [wait].
 */
data class StepResult(
    val status: StepStatus,
    val output: String?,
    val branch: EdgeBranch? = null,
    val branchKey: String? = null,
    val wait: Duration? = null,
) {
    /**
     * A waiting result keeps its message as the output and has no branch or branchKey, so only
     * wait tells the engine when to look again.
     */
    companion object {
        /** Parks the step; the engine looks at it again once [wait] has passed, or sooner when woken. */
        fun waiting(wait: Duration, message: String) = StepResult(StepStatus.WAITING, message, wait = wait)
    }
}

package io.telrarel.orknux.shell

/**
 * A goal loop's state, flattened for rendering: what the loop is chasing, how far it has got,
 * and where it ended.
 */
data class GoalState(
    val goal: String,
    val condition: String,
    val iteration: Int,
    val maxIterations: Int?,
    val status: String,
    val lastFeedback: String?,
) {
    /** Whether the loop is still working. */
    val running: Boolean get() = status == "RUNNING"

    /** The counter as a user sees it: `3/5`, or `3/∞` when there is no cap. */
    val progress: String get() = "$iteration/${maxIterations ?: "∞"}"
}

package io.telrarel.orknux.shell

/**
 * A parsed `/goal` request: the work ([goal]), the done-condition ([condition]), an optional
 * [max] iteration cap, and an optional [reviewer] model. [max] and [reviewer] are picked off
 * the end whatever order they arrive in.
 */
data class GoalRequest(
    val goal: String,
    val condition: String,
    val max: Int?,
    val reviewer: String?,
)

/*
 * Holds a stored goal's fields as plain immutable values, copied one for one from a ChatGoal by
 * the secondary constructor.
 */
package io.telrarel.orknux.server.chat

/** A read-only view of a stored [ChatGoal]. */
data class ChatGoalView(
    val id: Long,
    val goal: String,
    val condition: String,
    val iteration: Int,
    val maxIterations: Int,
    val status: ChatGoalStatus,
    val lastFeedback: String?,
    val reviewerModelId: Long,
    val startedBy: String,
) {
    /**
     * requireNotNull throws IllegalArgumentException when goal.id is null, so a goal needs an id
     * before it can be viewed.
     */
    constructor(goal: ChatGoal) : this(
        id = requireNotNull(goal.id),
        goal = goal.goal,
        condition = goal.condition,
        iteration = goal.iteration,
        maxIterations = goal.maxIterations,
        status = goal.status,
        lastFeedback = goal.lastFeedback,
        reviewerModelId = goal.reviewerModelId,
        startedBy = goal.startedBy,
    )
}

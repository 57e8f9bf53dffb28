package io.telrarel.orknux.server.chat

/**
 * Starting a goal-directed chat: the goal, the plain-language condition under which it is
 * met, and optional bounds for its review (iterations, reviewer model, reviewer instructions).
 */
data class StartChatGoalInput(
    val goal: String,
    val condition: String,
    val maxIterations: Int? = null,
    val reviewerModelId: Long? = null,
    val reviewerInstructions: String? = null,
)

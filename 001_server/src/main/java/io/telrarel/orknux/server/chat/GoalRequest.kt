package io.telrarel.orknux.server.chat

/** A goal a chat is to work towards until [condition] holds, as the person or the agent sets it. */
data class GoalRequest(
    val goal: String,
    val condition: String,
    val maxIterations: Int? = null,
    val reviewerModelId: Long? = null,
    val reviewerInstructions: String? = null,
)

/*
 * Refuses a reviewer model the agent may not use, giving the allowed models comma-joined in the
 * message and as a list in the arguments.
 */
package io.telrarel.orknux.server.chat

class ChatGoalReviewerRefusedException(
    model: String,
    agent: String,
    allowed: List<String>,
) : ChatGoalRefusedException(
    "$model is not a model $agent may create agents with, so it cannot review. " +
            "Choose one of: ${allowed.joinToString(", ")}.",
    mapOf("model" to model, "agent" to agent, "allowed" to allowed),
)

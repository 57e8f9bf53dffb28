/*
 * Refusal raised when an agent has no model to review its work.
 */
package io.telrarel.orknux.server.chat

class ChatGoalReviewerMissingException(agent: String) : ChatGoalRefusedException(
    "$agent has no model chosen, so nothing can review its work.",
    mapOf("agent" to agent),
)

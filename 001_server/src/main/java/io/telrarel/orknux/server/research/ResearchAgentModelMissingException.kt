package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses a run whose chosen agent has no chat model the workspace can use.
 */
class ResearchAgentModelMissingException(
    val agent: String,
) : RuntimeException("$agent has no chat model this workspace can use; choose one on its page"), Refusal {
    /**
     * Carries the agent name as an argument of the refusal, apart from the English message.
     */
    override val arguments: Map<String, String> get() = mapOf("agent" to agent)
}

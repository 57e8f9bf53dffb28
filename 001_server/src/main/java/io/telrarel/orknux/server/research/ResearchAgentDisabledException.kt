package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses a run whose chosen agent is switched off.
 */
class ResearchAgentDisabledException(
    val agent: String,
) : RuntimeException("$agent is switched off; switch it on or choose another agent"), Refusal {
    /**
     * Hands the agent name to the refusal separately, so it can be shown apart from the message
     * text.
     */
    override val arguments: Map<String, String> get() = mapOf("agent" to agent)
}

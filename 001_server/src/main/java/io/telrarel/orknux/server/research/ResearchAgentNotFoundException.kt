package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses an agent id that belongs to no agent of the workspace.
 */
class ResearchAgentNotFoundException(
    val id: Long,
) : RuntimeException("No agent with id $id in this workspace"), Refusal {
    /**
     * Passes the refused id on as a number, not as text, with the refusal.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

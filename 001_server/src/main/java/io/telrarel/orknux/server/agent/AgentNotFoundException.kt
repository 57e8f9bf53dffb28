package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** No agent has this id. */
class AgentNotFoundException(val id: Long) : RuntimeException("No agent with id $id"), Refusal {
    /**
     * The refusal carries only the id that was looked up.
     */
    override val arguments = mapOf("id" to id)
}

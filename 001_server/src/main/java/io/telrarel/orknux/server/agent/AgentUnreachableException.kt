package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** An agent may be given only agents of its own workspace to ask. */
class AgentUnreachableException(val id: Long) :
    RuntimeException("Agent $id is not an agent of this workspace, so it cannot be asked from here"), Refusal {
    /**
     * Only the rejected agent's id is passed on.
     */
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** A workspace already holds an agent of this name. */
class AgentNameTakenException(val name: String) :
    RuntimeException("An agent named \"$name\" already exists in this workspace"), Refusal {
    /**
     * Only the clashing name is passed on. The workspace is not part of the refusal.
     */
    override val arguments = mapOf("name" to name)
}

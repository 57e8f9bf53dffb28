package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Refuses removing a tool agents still hold; the refusal names them. */
class ToolInUseException(val name: String, val agents: List<String>) :
    RuntimeException("$name is held by ${agents.joinToString(", ")}, so it cannot be removed"), Refusal {
    /**
     * Agents are passed as a list, in the order given, not joined.
     */
    override val arguments = mapOf("name" to name, "agents" to agents)
}

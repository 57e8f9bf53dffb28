package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** Refuses removing an agent that other agents may still ask; the refusal names them. */
class AgentInUseException(val name: String, val askedBy: List<String>) :
    RuntimeException("$name is asked by ${askedBy.joinToString(", ")}, so it cannot be removed"), Refusal {
    /**
     * The askers travel as a list in the arguments, while the message joins them with commas.
     */
    override val arguments = mapOf("name" to name, "askedBy" to askedBy)
}

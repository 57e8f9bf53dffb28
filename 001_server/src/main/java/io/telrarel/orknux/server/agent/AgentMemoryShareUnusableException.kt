package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** The share of the context window kept for memory is a percentage within [min]..[max]. */
class AgentMemoryShareUnusableException(val share: Int, val min: Int, val max: Int) :
    RuntimeException("A memory share of $share% is not one an agent can have: from $min to $max"), Refusal {
    /**
     * All three numbers are passed on, so the refusal can state the allowed range with the value
     * given.
     */
    override val arguments = mapOf("share" to share, "min" to min, "max" to max)
}

package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of agents an agent may be allowed to ask that is out of range.
 */
class SubagentsOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of agents an agent can be allowed to ask. " +
            "Choose between 0 and 100."
), Refusal {
    /**
     * Passes the refused count as "count"; zero is accepted, so an agent can be kept from asking
     * others.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of agents allowed to work at once that is out of range.
 */
class SubagentsAtOnceOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of agents that can be working at once. Choose between 1 and 20."
), Refusal {
    /**
     * Passes the refused count as "count"; the accepted range is 1 to 20 agents at once.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

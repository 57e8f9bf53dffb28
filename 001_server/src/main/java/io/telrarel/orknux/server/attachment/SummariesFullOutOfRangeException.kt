package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A number of tools whose summary lines are kept in full that is out of range. */
class SummariesFullOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of tools whose lines can be kept in full. " +
            "Choose between 10 and 1000."
), Refusal {
    /**
     * Passes the refused count as "count"; the accepted range is 10 to 1000 tools.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

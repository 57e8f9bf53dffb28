package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of times an agent may be told to wait, in a row, that is out of range.
 */
class SleepTimesOutOfRangeException(val times: Int) : RuntimeException(
    "$times is not a number of times an agent can be allowed to wait in a row. " +
            "Choose between 0 and 100."
), Refusal {
    /**
     * Passes the refused count as "times"; zero is accepted, so agents can be kept from waiting at
     * all.
     */
    override val arguments: Map<String, Int> get() = mapOf("times" to times)
}

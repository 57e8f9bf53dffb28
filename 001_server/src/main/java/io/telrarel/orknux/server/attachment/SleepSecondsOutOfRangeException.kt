package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A length of time an agent may be told to wait for that is out of range.
 */
class SleepSecondsOutOfRangeException(val seconds: Int) : RuntimeException(
    "$seconds is not a length of time an agent can be allowed to wait for. " +
            "Choose between 1 and 86400."
), Refusal {
    /**
     * Passes the refused value as "seconds" so the refusal can name it; the accepted range is 1 to
     * 86400.
     */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

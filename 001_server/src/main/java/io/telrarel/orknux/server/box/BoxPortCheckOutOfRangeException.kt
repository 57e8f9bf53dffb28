package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A number of seconds to believe a look at an exposed port, outside the allowed range. */
class BoxPortCheckOutOfRangeException(
    val seconds: Int,
) : RuntimeException(
    "$seconds is not a number of seconds to believe a look at an exposed port. Choose between 2 and 600.",
),
    Refusal {
    /**
     * The rejected number goes out under "seconds"; the message gives the 2 to 600 range.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("seconds" to seconds)
}

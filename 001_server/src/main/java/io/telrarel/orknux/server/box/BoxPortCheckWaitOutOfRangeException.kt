package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A number of milliseconds to wait when looking at an exposed port, outside the allowed range. */
class BoxPortCheckWaitOutOfRangeException(
    val millis: Int,
) : RuntimeException(
    "$millis is not a number of milliseconds to wait when looking at an exposed port. Choose between 100 and 10000.",
),
    Refusal {
    /**
     * The rejected wait goes out under "millis", as an Int; the message gives 100 to 10000.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("millis" to millis)
}

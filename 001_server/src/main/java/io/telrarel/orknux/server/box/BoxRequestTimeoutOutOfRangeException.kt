package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A wait for a box's answer that is outside the allowed number of seconds. */
internal class BoxRequestTimeoutOutOfRangeException(val seconds: Int) :
    RuntimeException(
        "$seconds is not a number of seconds to wait for a box to answer. Choose between " +
            "1 and 600.",
    ),
    Refusal {
    /**
     * Gives the refused value to the refusal by name, so the message can be built around the same
     * number the exception carries.
     */
    override val arguments get() = mapOf("seconds" to seconds)
}

package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** An active-window length out of range. */
class ActiveWindowOutOfRangeException(val seconds: Int) : RuntimeException(
    "$seconds is not a number of seconds a session can count as active after its last event. " +
            "Choose between 1 and 3600."
), Refusal {
    /** Passes the refused value as "seconds"; the accepted range is 1 to 3600. */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

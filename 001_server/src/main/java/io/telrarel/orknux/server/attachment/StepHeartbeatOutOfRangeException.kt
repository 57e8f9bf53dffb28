package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A step heartbeat, in seconds, that is out of range. */
class StepHeartbeatOutOfRangeException(val seconds: Long) : RuntimeException(
    "$seconds is not a step heartbeat. Choose between 0 and 600 seconds; 0 turns it off."
), Refusal {
    /**
     * Passes the refused value as "seconds"; zero is in range and turns the heartbeat off.
     */
    override val arguments: Map<String, Long> get() = mapOf("seconds" to seconds)
}

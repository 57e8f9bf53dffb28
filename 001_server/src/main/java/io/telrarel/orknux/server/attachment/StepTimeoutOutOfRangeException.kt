package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A step timeout, in seconds, that is out of range. */
class StepTimeoutOutOfRangeException(val seconds: Long) : RuntimeException(
    "$seconds is not a step timeout. Choose between 60 and 86400 seconds."
), Refusal {
    /**
     * Passes the refused value as "seconds"; steps must be allowed between 60 and 86400.
     */
    override val arguments: Map<String, Long> get() = mapOf("seconds" to seconds)
}

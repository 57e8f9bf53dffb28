package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** Thrown when the configured session TTL is outside the allowed range. */
class LocalBoxTtlOutOfRangeException(
    val seconds: Int,
) : RuntimeException(
    "$seconds is not a number of seconds a local box session can last. " +
        "Choose between 60 and 604800."
), Refusal {
    /**
     * The refused TTL goes to Refusal under the key "seconds", matching the 60 to 604800 range the
     * message states.
     */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

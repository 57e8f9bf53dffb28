package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a completion timeout falls outside [COMPLETION_TIMEOUT_MILLIS].
 *
 * @property millis the offending value.
 */
class CompletionTimeoutOutOfRangeException(
    val millis: Int,
) : RuntimeException(
        "A completion cannot be given $millis milliseconds. Choose between " +
            "${COMPLETION_TIMEOUT_MILLIS.first} and ${COMPLETION_TIMEOUT_MILLIS.last}.",
    ),
    Refusal {
    /**
     * Refusal arguments carry the offending value under the key "millis", so a client can see
     * which number was refused without parsing the message text.
     */
    override val arguments: Map<String, Int> get() = mapOf("millis" to millis)
}

package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/**
 * How long to wait for a box command is between 1 second and an hour.
 */
class BoxCommandWaitOutOfRangeException(val seconds: Int) :
    RuntimeException("$seconds is not a number of seconds to wait for a box command. Choose between 1 and 3600."), Refusal {
    /**
     * Exposed so a refusal can fill the seconds into its message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("seconds" to seconds)
}

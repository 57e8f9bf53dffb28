package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A command can only be given a limit on how long it may run from 1 second to 24 hours.
 */
class BoxCommandTimeoutOutOfRangeException(val seconds: Int) :
    RuntimeException("$seconds is not a number of seconds a box command can run for. Choose between 1 and 86400."), Refusal {
    /**
     * Exposed so a refusal can fill the seconds into its message.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("seconds" to seconds)
}

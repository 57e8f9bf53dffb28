package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a copy lock wait outside one second and one hour is requested.
 *
 * @property seconds the offending amount of seconds.
 */
class CopyLockWaitOutOfRangeException(
    val seconds: Int,
) : RuntimeException(
        "$seconds is not a number of seconds a workspace copy can wait for a lock. Choose between 1 " +
            "and 3600.",
    ),
    Refusal {
    /**
     * The rejected value is exposed under "seconds", the same key the message quotes it by, with
     * the accepted span being 1 to 3600.
     */
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

/*
 * Signals a refused idle timeout for local box sessions, giving the rejected seconds both in the
 * message and as the refusal's only argument.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

class LocalBoxIdleTimeoutOutOfRangeException(val seconds: Int) :
    RuntimeException(
        "$seconds is not a number of seconds a local box session can sit idle. " +
            "Choose between 60 and 86400.",
    ),
    Refusal {

    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

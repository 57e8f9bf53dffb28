/*
 * Carries a rejected box-session idle time in seconds, exposing it under the key "seconds" as the
 * refusal's argument.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

class BoxSessionIdleOutOfRangeException(val seconds: Int) :
    RuntimeException("$seconds is not a number of seconds a box session may sit idle. Choose between 60 and 86400."),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

/*
 * Refusal for a chat timer length whose message names 60 to 604800 seconds as the range, exposing
 * the value as seconds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class WidgetTimerLimitOutOfRangeException(val seconds: Int) :
    RuntimeException(
        "$seconds is not a number of seconds a chat's timer may run. " +
            "Choose between 60 and 604800.",
    ),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

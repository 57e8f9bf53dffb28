/*
 * Refusal for how long a report of a model writing is believed, with 5 to 600 seconds in its
 * message, exposed as seconds.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class WritingForgottenOutOfRangeException(val seconds: Int) :
    RuntimeException(
        "$seconds is not a number of seconds a report of a model writing is believed for. " +
            "Choose between 5 and 600.",
    ),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("seconds" to seconds)
}

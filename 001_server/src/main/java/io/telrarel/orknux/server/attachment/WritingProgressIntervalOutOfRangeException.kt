/*
 * Refusal for the interval between reports of a model writing, with 200 to 10000 milliseconds in
 * its message, exposed as millis.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class WritingProgressIntervalOutOfRangeException(val millis: Int) :
    RuntimeException(
        "$millis is not a number of milliseconds between reports of a model writing. " +
            "Choose between 200 and 10000.",
    ),
    Refusal {
    override val arguments: Map<String, Int> get() = mapOf("millis" to millis)
}

/*
 * Thrown by setModelAnswerLimitMinutes before anything is stored, when the minutes fall outside
 * the range its message names.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class ModelAnswerLimitOutOfRangeException(val minutes: Int) : RuntimeException(
    "$minutes is not a number of minutes a model may take to answer. " +
        "Choose between $MIN_MODEL_ANSWER_MINUTES and $MAX_MODEL_ANSWER_MINUTES."
), Refusal {

    /**
     * A new map is built on every read.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("minutes" to minutes)
}

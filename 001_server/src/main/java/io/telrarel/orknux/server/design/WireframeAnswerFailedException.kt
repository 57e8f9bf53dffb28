/*
 * Exception for a model that could not answer; it exposes its reason as a Refusal argument.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class WireframeAnswerFailedException(val reason: String) : RuntimeException("The model could not answer: $reason"), Refusal {
    /**
     * Builds a new map on each read.
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** The assistant could not answer about the diagram, and why. */
class DiagramAnswerFailedException(val reason: String) :
    RuntimeException("The assistant could not answer: $reason"), Refusal {
    /**
     * Gives the reason to the refusal under the key "reason".
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

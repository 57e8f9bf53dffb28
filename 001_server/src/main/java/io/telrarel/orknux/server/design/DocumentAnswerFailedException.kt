package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The model could not answer a document conversation or translation, for [reason]. */
class DocumentAnswerFailedException(val reason: String) :
    RuntimeException("The model could not answer: $reason"), Refusal {
    /**
     * The reason is also kept as the refusal's argument.
     */
    override val arguments: Map<String, String> = mapOf("reason" to reason)
}

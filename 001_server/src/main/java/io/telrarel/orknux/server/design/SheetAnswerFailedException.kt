package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A model answer failure, carrying the reason as its refusal argument.
 */
class SheetAnswerFailedException(val reason: String) :
    RuntimeException("The model could not answer: $reason"), Refusal {
    /**
     * The reason is exposed under the key "reason", matching the text placed in the message.
     */
    override val arguments: Map<String, String> = mapOf("reason" to reason)
}

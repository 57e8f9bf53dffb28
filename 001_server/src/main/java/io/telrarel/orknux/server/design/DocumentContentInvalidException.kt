package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The content given for a document is not a document the editor can hold, for [reason]. */
class DocumentContentInvalidException(val reason: String) :
    RuntimeException("The document content is not valid: $reason"), Refusal {
    /**
     * Gives the reason to the refusal under the key "reason".
     */
    override val arguments: Map<String, String> = mapOf("reason" to reason)
}

package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** A drawn graph breaks a rule a saved graph must keep; the message says which. */
class GraphInvalidException(val reason: String) : RuntimeException(reason), Refusal {
    /**
     * The reason goes to the refusal under the key "reason".
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

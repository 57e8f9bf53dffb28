package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A question key that is not an identifier the answer can be read back under.
 */
class DecisionQuestionKeyInvalidException(val key: String) :
    RuntimeException(
        "\"$key\" cannot name a question. A question key is letters, digits and underscores, " +
            "starting with a letter - its answer is read under it",
    ),
    Refusal {
    /**
     * The key is passed back alongside the refusal so the caller can point at the offending
     * question.
     */
    override val arguments: Map<String, String>
        get() = mapOf("key" to key)
}

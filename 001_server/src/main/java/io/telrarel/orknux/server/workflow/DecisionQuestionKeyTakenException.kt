package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** Two questions answering into one key would overwrite each other. */
class DecisionQuestionKeyTakenException(val key: String) :
    RuntimeException("Two questions are called \"$key\"; each answer comes back under its own key"),
    Refusal {
    /**
     * Carries the repeated key so the caller can name which question clashed.
     */
    override val arguments: Map<String, String>
        get() = mapOf("key" to key)
}

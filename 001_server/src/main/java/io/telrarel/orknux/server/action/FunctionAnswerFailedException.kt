package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** The model could not give a usable answer. */
class FunctionAnswerFailedException(val reason: String) :
    RuntimeException("The model could not answer: $reason"),
    Refusal {
    /**
     * The key "reason" carries the model's explanation to the Refusal, so it is available apart
     * from the message text.
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

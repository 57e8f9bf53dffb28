package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of conversation turns a completion is shown that is out of [COMPLETION_CONTEXT_TURNS]. The refused value is passed as "turns"; the message names the range.
 */
class CompletionContextTurnsOutOfRangeException(val turns: Int) :
    RuntimeException("A completion cannot be shown $turns turns. Choose between ${COMPLETION_CONTEXT_TURNS.first} and ${COMPLETION_CONTEXT_TURNS.last}."),
    Refusal {
    /**
     * Only the refused turns are passed; the bounds appear in the message, taken from
     * COMPLETION_CONTEXT_TURNS.
     */
    override val arguments: Map<String, Int> get() = mapOf("turns" to turns)
}

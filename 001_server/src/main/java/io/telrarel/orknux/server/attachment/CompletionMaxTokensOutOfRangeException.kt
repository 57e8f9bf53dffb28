package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A completion length that is out of [COMPLETION_MAX_TOKENS]. The refused value is passed as "tokens"; the message names the range.
 */
class CompletionMaxTokensOutOfRangeException(val tokens: Int) :
    RuntimeException("A completion cannot be $tokens tokens long. Choose between ${COMPLETION_MAX_TOKENS.first} and ${COMPLETION_MAX_TOKENS.last}."),
    Refusal {
    /**
     * Only the refused length is passed; the bounds appear in the message, taken from
     * COMPLETION_MAX_TOKENS.
     */
    override val arguments: Map<String, Int> get() = mapOf("tokens" to tokens)
}

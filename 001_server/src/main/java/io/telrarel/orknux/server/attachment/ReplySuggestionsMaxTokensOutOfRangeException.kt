package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A suggested reply's length that is out of [REPLY_SUGGESTIONS_MAX_TOKENS]. The refused value is passed as "tokens"; the message names the range.
 */
class ReplySuggestionsMaxTokensOutOfRangeException(val tokens: Int) :
    RuntimeException("A suggested reply cannot be $tokens tokens long. Choose between ${REPLY_SUGGESTIONS_MAX_TOKENS.first} and ${REPLY_SUGGESTIONS_MAX_TOKENS.last}."),
    Refusal {
    /**
     * Only the refused value goes out as an argument, under "tokens"; the bounds come from
     * REPLY_SUGGESTIONS_MAX_TOKENS in the message.
     */
    override val arguments: Map<String, Int> get() = mapOf("tokens" to tokens)
}

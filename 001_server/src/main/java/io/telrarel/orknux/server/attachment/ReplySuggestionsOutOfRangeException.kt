package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of suggested replies that is out of [REPLY_SUGGESTIONS]. The refused value is passed as "count"; the message names the range.
 */
class ReplySuggestionsOutOfRangeException(val count: Int) :
    RuntimeException("$count is not a number of replies that can be suggested. Choose between ${REPLY_SUGGESTIONS.first} and ${REPLY_SUGGESTIONS.last}."),
    Refusal {
    /**
     * Only the refused value goes out as an argument, under "count"; the bounds come from
     * REPLY_SUGGESTIONS in the message.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

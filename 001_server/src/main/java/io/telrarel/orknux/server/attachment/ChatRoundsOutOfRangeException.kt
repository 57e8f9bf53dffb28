package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of tool rounds one answer may take that is out of range. The refused value is passed as "rounds"; the message names the range.
 */
class ChatRoundsOutOfRangeException(val rounds: Int) :
    RuntimeException("$rounds is not a number of rounds an answer can take. Choose between $MIN_CHAT_ROUNDS and $MAX_CHAT_ROUNDS."),
    Refusal {
    /**
     * A getter, so the map is built fresh on every read rather than held.
     */
    override val arguments: Map<String, Int> get() = mapOf("rounds" to rounds)
}

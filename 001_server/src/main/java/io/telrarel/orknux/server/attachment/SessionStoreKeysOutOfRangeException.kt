package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A number of session store keys out of range. */
class SessionStoreKeysOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of keys a session's store can hold. " +
            "Choose between 10 and 10000."
), Refusal {
    /** Passes the refused value as "count"; the accepted range is 10 to 10000. */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

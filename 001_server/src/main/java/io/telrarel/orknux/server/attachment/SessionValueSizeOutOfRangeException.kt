package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A session store value size out of range. */
class SessionValueSizeOutOfRangeException(val megabytes: Int) : RuntimeException(
    "$megabytes is not a number of megabytes a session can keep under one key. " +
            "Choose between 1 and 256."
), Refusal {
    /** Passes the refused value as "megabytes"; the accepted range is 1 to 256. */
    override val arguments: Map<String, Int> get() = mapOf("megabytes" to megabytes)
}

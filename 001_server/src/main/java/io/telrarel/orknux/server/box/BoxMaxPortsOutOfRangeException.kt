package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A port allowance outside what a box session may expose. */
class BoxMaxPortsOutOfRangeException(
    val count: Int,
) : RuntimeException(
    "$count is not a number of ports a box session may expose. Choose between 0 and 20.",
),
    Refusal {
    /**
     * The rejected count goes out under the key "count", as an Int, so callers can word the
     * refusal themselves.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("count" to count)
}

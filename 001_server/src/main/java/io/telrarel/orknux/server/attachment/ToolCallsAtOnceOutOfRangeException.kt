package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A number of tool calls allowed in one message that is out of range. */
class ToolCallsAtOnceOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of tool calls to allow in one message. Choose between 1 and 500."
), Refusal {
    /**
     * Passes the refused count as "count"; between 1 and 500 tool calls per message are accepted.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

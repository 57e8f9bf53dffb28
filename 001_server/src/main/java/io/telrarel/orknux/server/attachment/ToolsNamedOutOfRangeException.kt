package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A number of tools tool_find can be told to name that is out of range. */
class ToolsNamedOutOfRangeException(val count: Int) : RuntimeException(
    "$count is not a number of tools tool_find can be told to name. " +
            "Choose between 0 and 500."
), Refusal {
    /**
     * Passes the refused count as "count"; the accepted range is 0 to 500 tools.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

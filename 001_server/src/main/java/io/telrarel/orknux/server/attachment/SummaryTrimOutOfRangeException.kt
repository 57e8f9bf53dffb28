package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/** A percentage a tool's summary line can be trimmed by that is out of range. */
class SummaryTrimOutOfRangeException(val percent: Int) : RuntimeException(
    "$percent is not a percentage a tool's line can be trimmed by. " +
            "Choose between 0 and 50."
), Refusal {
    /**
     * Passes the refused percentage as "percent"; it may be at most 50, and zero means no
     * trimming.
     */
    override val arguments: Map<String, Int> get() = mapOf("percent" to percent)
}

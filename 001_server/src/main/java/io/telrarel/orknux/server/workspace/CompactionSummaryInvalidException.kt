package io.telrarel.orknux.server.workspace

/**
 * A compaction summary budget that is not more than zero.
 */
class CompactionSummaryInvalidException : RuntimeException(
    "A summary has to be allowed some length, so its budget has to be more than zero.",
)

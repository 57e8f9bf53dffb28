package io.telrarel.orknux.server.workspace

/**
 * A compaction threshold that is not more than zero.
 */
class CompactionThresholdInvalidException : RuntimeException(
    "Compaction fires above a number of tokens, so that number has to be more than zero. " +
        "Leave it empty to turn compaction off.",
)

package io.telrarel.orknux.server.workspace

/**
 * A compaction summary budget that is not smaller than the compaction threshold.
 */
class CompactionSummaryTooLongException : RuntimeException(
    "The summary is allowed to be as long as the conversation that triggers compaction, which " +
        "would compact nothing. Give it a smaller budget than the threshold.",
)

package io.telrarel.orknux.server.research

/** Where a research stands. */
enum class ResearchStatus {
    /**
     * Only RUNNING blocks a restart; the others allow one.
     */
    RUNNING,
    COMPLETED,
    FAILED,
    STOPPED,
}

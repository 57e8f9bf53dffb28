package io.telrarel.orknux.server.watcher

/** How a watcher stands: still calling its tool, its condition met, ended without it, or stopped. */
enum class WatcherStatus {
    /**
     * Only this status stands for a watcher still calling its tool.
     */
    ACTIVE,
    MET,
    ENDED,
    STOPPED,
}

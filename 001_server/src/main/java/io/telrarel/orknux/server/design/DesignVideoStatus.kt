package io.telrarel.orknux.server.design

/** Where a design video stands: waiting its turn, being made, made, given up on, or stopped by someone. */
enum class DesignVideoStatus {
    /**
     * Only QUEUED and GENERATING change further; the other three are final.
     */
    QUEUED,
    GENERATING,
    DONE,
    FAILED,
    STOPPED,
}

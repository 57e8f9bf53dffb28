package io.telrarel.orknux.server.update

/** Where a download of a server release stands: fetching, waiting to try again, stored, or failed. */
enum class ServerReleaseDownloadState {
    RUNNING,
    /**
     * Set while a retry wait is pending; the row then has nextAttemptAt.
     */
    RETRYING,
    STORED,
    FAILED,
}

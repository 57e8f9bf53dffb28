package io.telrarel.orknux.server.update

import java.time.Instant

/** Live download state. */
data class DownloadProgress(
    val received: Long,
    /** Total bytes, or null when unknown. */
    val total: Long?,
    val bytesPerSecond: Long,
    val attempts: Int,
    val resumed: Int,
    val failedInRow: Int,
    val nextAttemptAt: Instant?,
    val lastError: String?,
)

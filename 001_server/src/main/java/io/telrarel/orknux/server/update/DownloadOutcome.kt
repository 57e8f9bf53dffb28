package io.telrarel.orknux.server.update

/** A completed download: the bytes received, the attempts made and how many of them were resumed. */
data class DownloadOutcome(
    val received: Long,
    val attempts: Int,
    val resumed: Int,
)

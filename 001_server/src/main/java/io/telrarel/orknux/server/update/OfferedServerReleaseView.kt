package io.telrarel.orknux.server.update

/** A release that can be taken. */
data class OfferedServerReleaseView(
    val version: String,
    val publishedAt: String,
    val changelog: String,
    /** How large its jar is, in bytes. */
    val size: Long,
    /** Whether it is stored on this host. */
    val stored: Boolean,
)

package io.telrarel.orknux.server.update

/** A prepared release that can be launched. */
data class LaunchableRelease(
    val id: Long,
    val version: String,
    /** The sha-256 of the release jar. */
    val sha256: String,
    val state: ServerReleaseState,
    val bootAttempts: Int,
    val fallbackId: Long?,
    val imageVersion: String?,
    val schemaVersion: Int = 0,
    /** Whether this release has booted. */
    val booted: Boolean = false,
    /** What failed, or null when nothing was recorded. */
    val failure: String? = null,
)

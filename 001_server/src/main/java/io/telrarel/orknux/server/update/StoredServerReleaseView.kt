package io.telrarel.orknux.server.update

/**
 * One stored server build with its metadata, state and whether it can be activated.
 */
data class StoredServerReleaseView(
    val id: Long,
    val version: String,
    val source: ServerReleaseSource,
    val sourceUrl: String?,
    val size: Long,
    val sha256: String,
    val schemaVersion: Int,
    val schemaFloor: Int,
    val storedAt: String,
    val storedBy: String,
    val state: ServerReleaseState,
    val bootAttempts: Int,
    val failure: String?,
    val heldBack: String?,
    val running: Boolean,
    val activatable: Boolean,
    val refusal: String?,
)

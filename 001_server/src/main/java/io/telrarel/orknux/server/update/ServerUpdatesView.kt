package io.telrarel.orknux.server.update

/**
 * The server updates view: the running build, the offered and stored releases,
 * the image state and the update source settings.
 */
data class ServerUpdatesView(
    val enabled: Boolean,
    val runningVersion: String,
    val runningRelease: StoredServerReleaseView?,
    val restartable: Boolean,
    val offered: Boolean,
    val offeredError: String?,
    val available: List<OfferedServerReleaseView>,
    val stored: List<StoredServerReleaseView>,
    val kept: Int,
    val schemaFloor: Int,
    val imageVersion: String,
    val imageActivatable: Boolean,
    val imageRefusal: String?,
    val sourceUrl: String?,
    val officialEnabled: Boolean,
    val uploadEnabled: Boolean,
    val urlEnabled: Boolean,
    val maxMb: Int,
    val pin: String?,
    val pinRefusal: String?,
)

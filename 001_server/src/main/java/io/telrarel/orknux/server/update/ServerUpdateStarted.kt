package io.telrarel.orknux.server.update

/**
 * The result of starting a server update: [release] is the release this server stored, if any,
 * and [restarting] whether the restart has been ordered.
 */
data class ServerUpdateStarted(
    val release: StoredServerReleaseView?,
    val restarting: Boolean,
)

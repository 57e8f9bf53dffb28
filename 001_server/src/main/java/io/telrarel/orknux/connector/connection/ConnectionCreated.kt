package io.telrarel.orknux.connector.connection

/** A new default connection, and how many existing workspaces received it. */
data class ConnectionCreated(
    val connection: ConnectionView,
    val addedToWorkspaces: Int,
)

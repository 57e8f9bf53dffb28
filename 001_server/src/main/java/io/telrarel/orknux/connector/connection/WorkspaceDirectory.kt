package io.telrarel.orknux.connector.connection

/** The workspaces there are; the server keeps them, the connector asks through this when a default connection is added to each. */
interface WorkspaceDirectory {
    /**
     * One id for each workspace there is.
     */
    fun workspaceIds(): List<Long>
}

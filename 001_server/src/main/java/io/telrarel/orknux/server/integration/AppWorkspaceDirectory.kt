/*
 * Supplies the connector's workspace directory with the ids of all stored workspaces, read anew on
 * each call; workspaces without an id are left out.
 */
package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.WorkspaceDirectory
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.stereotype.Service

@Service
class AppWorkspaceDirectory(
    private val workspaces: WorkspaceRepository
) : WorkspaceDirectory {

    override fun workspaceIds(): List<Long> = workspaces.findAll().mapNotNull { it.id }
}

package io.telrarel.orknux.connector.connection

import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository

interface WorkspaceConnectionRepository : JpaRepository<WorkspaceConnection, Long> {

    fun findByWorkspaceId(workspaceId: Long, sort: Sort): List<WorkspaceConnection>

    /**
     * Null when the workspace has no connection of that name.
     */
    fun findByWorkspaceIdAndName(workspaceId: Long, name: String): WorkspaceConnection?
}

/*
 * Spring Data derives each query from its method name, following Id into the embedded key's
 * fields.
 */
package io.telrarel.orknux.server.workspace

import org.springframework.data.jpa.repository.JpaRepository

interface WorkspaceExcludedUserRepository : JpaRepository<WorkspaceExcludedUser, WorkspaceExcludedUserId> {

    fun findAllByIdWorkspaceId(workspaceId: Long): List<WorkspaceExcludedUser>

    /**
     * True when this username is excluded from this workspace.
     */
    fun existsByIdWorkspaceIdAndIdUsername(workspaceId: Long, username: String): Boolean

}

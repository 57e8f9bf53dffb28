/*
 * Spring Data repository for admin grants whose derived queries reach into the embedded id:
 * listing a workspace's grants, or checking one username.
 */
package io.telrarel.orknux.server.workspace

import org.springframework.data.jpa.repository.JpaRepository

interface WorkspaceAdminUserRepository : JpaRepository<WorkspaceAdminUser, WorkspaceAdminUserId> {
    fun findAllByIdWorkspaceId(workspaceId: Long): List<WorkspaceAdminUser>

    fun existsByIdWorkspaceIdAndIdUsername(workspaceId: Long, username: String): Boolean
}

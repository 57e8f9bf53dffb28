package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/** A workspace's issue types. */
interface IssueTypeRepository : JpaRepository<IssueType, Long> {
    fun findByWorkspaceIdOrderByNameAsc(workspaceId: Long): List<IssueType>

    /** Looks a type of the workspace up by name, ignoring case. */
    @Query("select t from IssueType t where t.workspaceId = :workspaceId and upper(t.name) = upper(:name)")
    fun named(workspaceId: Long, name: String): IssueType?
}

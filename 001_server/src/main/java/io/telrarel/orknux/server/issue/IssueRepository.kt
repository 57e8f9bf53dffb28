package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Query

/** A workspace's issues, found by number or by an [issueFilter]. */
interface IssueRepository : JpaRepository<Issue, Long>, JpaSpecificationExecutor<Issue> {
    fun findByWorkspaceIdAndNumber(workspaceId: Long, number: Int): Issue?

    /** The highest number used in the workspace, 0 when it has no issue. */
    @Query("select coalesce(max(i.number), 0) from Issue i where i.workspaceId = :workspaceId")
    fun lastNumber(workspaceId: Long): Int

    fun countByWorkspaceIdAndType(workspaceId: Long, type: IssueType): Long

    fun countByWorkspaceIdAndStatus(workspaceId: Long, status: String): Long

    /** Each label the workspace's issues carry, with how many carry it, by label. */
    @Query(
        "select new io.telrarel.orknux.server.issue.LabelCount(l, count(i)) from Issue i join i.labels l " +
            "where i.workspaceId = :workspaceId group by l order by l",
    )
    fun labelCounts(workspaceId: Long): List<LabelCount>
}

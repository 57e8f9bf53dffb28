package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Statuses of one workspace. Ordering by id after position keeps the board stable when positions
 * are equal.
 */
interface IssueStatusRepository : JpaRepository<IssueStatusDefinition, Long> {
    /** The board, in the order the workspace chose, with the id that settles any tie. */
    fun findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId: Long): List<IssueStatusDefinition>

    /** Looks a status of the workspace up by key, ignoring case. */
    @Query(
        "select s from IssueStatusDefinition s where s.workspaceId = :workspaceId " +
            "and upper(s.key) = upper(:key)",
    )
    /**
     * Both sides are upper-cased, so "wontfix" finds WONTFIX. Returns null when the workspace has
     * no such key.
     */
    fun named(
        workspaceId: Long,
        key: String,
    ): IssueStatusDefinition?
}

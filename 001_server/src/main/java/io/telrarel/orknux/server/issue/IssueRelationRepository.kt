package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/** Relations between issues, read from either side. */
interface IssueRelationRepository : JpaRepository<IssueRelation, Long> {
    /** Every relation the issue is on, whichever side. */
    @Query("select r from IssueRelation r where r.issueId = :issueId or r.otherIssueId = :issueId order by r.linkedAt, r.id")
    fun touching(issueId: Long): List<IssueRelation>

    /** The relation between two issues, whichever way round, or null. */
    @Query(
        "select r from IssueRelation r where (r.issueId = :one and r.otherIssueId = :other) " +
            "or (r.issueId = :other and r.otherIssueId = :one)",
    )
    fun between(one: Long, other: Long): IssueRelation?
}

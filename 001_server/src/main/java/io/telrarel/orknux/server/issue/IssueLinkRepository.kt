package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository

/**
 * Ties on addedAt are broken by id, keeping the order stable.
 */
interface IssueLinkRepository : JpaRepository<IssueLink, Long> {
    /** The links pinned to an issue, oldest first. */
    fun findByIssueIdOrderByAddedAtAscIdAsc(issueId: Long): List<IssueLink>
}

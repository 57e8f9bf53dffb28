package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository

/** Who follows which issue, oldest first with the id settling ties. */
interface IssueObserverRepository : JpaRepository<IssueObserver, Long> {
    fun findByIssueIdOrderByAddedAtAscIdAsc(issueId: Long): List<IssueObserver>
}

package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository

/** An issue's history, oldest first with the id settling ties. */
interface IssueEventRepository : JpaRepository<IssueEvent, Long> {
    fun findByIssueIdOrderByAtAscIdAsc(issueId: Long): List<IssueEvent>
}

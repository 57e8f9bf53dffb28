package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository

/** The files attached to issues. */
interface IssueAttachmentRepository : JpaRepository<IssueAttachment, Long> {
    fun findByIssueIdOrderByUploadedAtAsc(issueId: Long): List<IssueAttachment>
}

package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** A file attached to an issue, or to one of its comments; its bytes live in the attachment store. */
@Entity
@Table(name = "workspace_issue_attachment")
class IssueAttachment(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "issue_id", nullable = false)
    val issueId: Long,
    @Column(name = "comment_id")
    val commentId: Long? = null,
    @Column(nullable = false, length = 255)
    val filename: String,
    @Column(name = "content_type", nullable = false, length = 200)
    val contentType: String,
    @Column(nullable = false)
    val size: Long,
    @Column(nullable = false, length = 500)
    val location: String,
    @Column(name = "uploaded_at", nullable = false)
    val uploadedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "uploaded_by", nullable = false, length = 120)
    val uploadedBy: String = "",
)

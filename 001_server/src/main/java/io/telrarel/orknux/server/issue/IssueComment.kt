package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** A comment on an issue; only its author may change it, which sets [editedAt]. */
@Entity
@Table(name = "workspace_issue_comment")
class IssueComment(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(nullable = false, length = 120)
    val author: String,
    @Column(nullable = false, columnDefinition = "text")
    var content: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "edited_at")
    var editedAt: OffsetDateTime? = null,
)

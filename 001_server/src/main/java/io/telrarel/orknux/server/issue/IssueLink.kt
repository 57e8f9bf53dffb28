package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A URL pinned to an issue, with an optional title.
 */
@Entity
@Table(name = "workspace_issue_link")
class IssueLink(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "issue_id", nullable = false)
    val issueId: Long,
    @Column(nullable = false, length = 2000)
    val url: String,
    @Column(length = 200)
    var title: String? = null,
    @Column(name = "added_at", nullable = false)
    val addedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "added_by", nullable = false, length = 120)
    val addedBy: String = "",
)

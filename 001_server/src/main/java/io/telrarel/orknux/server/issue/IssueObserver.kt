package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/** Someone (a person, an agent or a model) who follows an issue's news. */
@Entity
@Table(name = "workspace_issue_observer")
class IssueObserver(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "issue_id", nullable = false)
    val issueId: Long,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val kind: AssigneeKind,
    @Column(name = "observer_id", nullable = false, length = 120)
    val observerId: String,
    @Column(name = "added_at", nullable = false)
    val addedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "added_by", nullable = false, length = 120)
    val addedBy: String = "",
)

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

/** One change to an issue: who made it, what it was and what it became. */
@Entity
@Table(name = "workspace_issue_event")
class IssueEvent(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "issue_id", nullable = false)
    val issueId: Long,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 24)
    val kind: IssueEventKind,
    @Column(nullable = false, length = 120)
    val actor: String,
    @Column(columnDefinition = "text")
    val was: String? = null,
    @Column(columnDefinition = "text")
    val became: String? = null,
    @Column(nullable = false)
    val at: OffsetDateTime = OffsetDateTime.now(),
)

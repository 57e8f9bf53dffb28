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

/** Two issues of a workspace tied together; [issueId] is the side the relation was made from. */
@Entity
@Table(name = "workspace_issue_relation")
class IssueRelation(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "issue_id", nullable = false)
    val issueId: Long,
    @Column(name = "other_issue_id", nullable = false)
    val otherIssueId: Long,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val kind: IssueRelationKind,
    @Column(name = "linked_at", nullable = false)
    val linkedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "linked_by", nullable = false, length = 120)
    val linkedBy: String = "",
)

package io.telrarel.orknux.server.issue

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One status an issue can be in within a workspace, and how a workspace groups its issues
 * while looking at them.
 *
 * `closed` and `initial` are facts about the status, not about where it sits in the order
 * given by `position`.
 */
@Entity
@Table(name = "workspace_issue_status")
class IssueStatusDefinition(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "key", nullable = false, length = 32)
    val key: String,
    @Column(nullable = false, length = 60)
    var label: String,
    @Column(length = 32)
    var color: String? = null,
    @Column(nullable = false)
    var position: Int = 0,
    @Column(nullable = false)
    var initial: Boolean = false,
    @Column(nullable = false)
    var closed: Boolean = false,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
)

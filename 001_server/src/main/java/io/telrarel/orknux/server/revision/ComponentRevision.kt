package io.telrarel.orknux.server.revision

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One saved state of a component, kept so it can be read, compared and put back. [door] is the
 * way the save came in (editor, tool, chat, restore), where the component records one.
 */
@Entity
@Table(name = "component_revision")
class ComponentRevision(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val kind: ComponentRevisionKind,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "component_id", nullable = false)
    val componentId: Long,
    @Column(nullable = false, length = 120)
    val name: String,
    @Column(name = "saved_at", nullable = false)
    val savedAt: OffsetDateTime,
    @Column(name = "saved_by", nullable = false, length = 120)
    val savedBy: String,
    @Column(name = "recorded_at", nullable = false)
    val recordedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(nullable = false, columnDefinition = "text")
    val snapshot: String,
    @Column(length = 16)
    val door: String? = null,
)

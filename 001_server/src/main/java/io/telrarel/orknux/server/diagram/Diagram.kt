package io.telrarel.orknux.server.diagram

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
 * A diagram of a workspace, filed under one catalog. Its shapes and lines are rows of their own
 * ([DiagramNode], [DiagramEdge]); the diagram keeps its name, description, layer list, who may
 * change it among agents, and the revision a save must match.
 */
@Entity
@Table(name = "diagram")
class Diagram(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "catalog_id", nullable = false)
    var catalogId: Long,
    @Column(nullable = false, length = 200)
    var name: String,
    @Column(columnDefinition = "text")
    var description: String? = null,
    @Column(columnDefinition = "text")
    var layers: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "agent_access", nullable = false, length = 10)
    var agentAccess: DiagramAgentAccess = DiagramAgentAccess.CHANGE,
    @Column(nullable = false)
    var revision: Int = 1,
    @Column(name = "created_by", nullable = false, length = 255)
    val createdBy: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "updated_by", nullable = false, length = 255)
    var updatedBy: String,
    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "updated_via", length = 16)
    var updatedVia: String? = null,
    @Column(name = "updated_turn", length = 64)
    var updatedTurn: String? = null,
)

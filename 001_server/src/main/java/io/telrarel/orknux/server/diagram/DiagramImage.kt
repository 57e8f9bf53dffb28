package io.telrarel.orknux.server.diagram

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A picture a diagram carries. The picture's bytes live in the workspace's blob location and are resolved through this
 * row's [location]. The row says whose the picture is ([workspaceId]) and on which diagram ([diagramId]), what it was
 * called, what its bytes are, where they live, who provided them, and when.
 */
@Entity
@Table(name = "diagram_image")
class DiagramImage(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "diagram_id", nullable = false) val diagramId: Long,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(nullable = false, length = 255) val filename: String,
    @Column(name = "content_type", nullable = false, length = 100) val contentType: String,
    @Column(name = "size_bytes", nullable = false) val sizeBytes: Long,
    @Column(nullable = false, length = 1000) val location: String,
    @Column(name = "uploaded_by", nullable = false, length = 255) val uploadedBy: String,
    @Column(name = "uploaded_at", nullable = false) val uploadedAt: OffsetDateTime = OffsetDateTime.now(),
)

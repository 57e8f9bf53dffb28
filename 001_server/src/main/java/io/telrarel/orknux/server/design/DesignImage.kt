package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A picture kept in Design, known to the workspace as DESIGN-n: drawn by a model, imported, or
 * changed in the image editor. A picture with [versionOf] is an unsaved version of that one and
 * is not listed on its own until it is saved; its file is in attachment storage at [location].
 */
@Entity
@Table(name = "design_image")
class DesignImage(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(name = "model_id") val modelId: Long? = null,
    @Column(name = "model_name", nullable = false, length = 255) val modelName: String,
    @Column(columnDefinition = "text", nullable = false) val prompt: String,
    @Column(length = 40) val size: String? = null,
    @Column(length = 40) val quality: String? = null,
    @Column(length = 40) val style: String? = null,
    @Column(nullable = false, length = 255) var filename: String,
    @Column(name = "content_type", nullable = false, length = 100) var contentType: String,
    @Column(name = "size_bytes", nullable = false) var sizeBytes: Long,
    @Column(nullable = false, length = 1000) var location: String,
    @Column(name = "drawn_by", nullable = false, length = 255) val drawnBy: String,
    @Column(name = "drawn_at", nullable = false) val drawnAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(length = 255) var name: String? = null,
    @Column(name = "catalog_id") var catalogId: Long? = null,
    @Column(name = "version_of", length = 80) var versionOf: String? = null,
)

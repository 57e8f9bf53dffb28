/*
 * Maps one row of the design_image_job table: the prompt, model and optional drawing settings of a
 * request, plus the fields that track its progress. Request fields are read-only, while startedAt,
 * status, reason, imageId, finishedAt and catalogId are vars that change as the job moves through
 * its states. A new job starts QUEUED, with requestedAt set to the time the object is built.
 */
package io.telrarel.orknux.server.design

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
 * The id stays null until the database assigns it on insert through an identity column. Status is
 * stored by enum name rather than ordinal, so reordering the enum constants leaves stored rows
 * readable.
 */
@Entity
@Table(name = "design_image_job")
class DesignImageJob(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(name = "model_id") val modelId: Long? = null,
    @Column(name = "model_name", nullable = false, length = 255) val modelName: String,
    @Column(columnDefinition = "text", nullable = false) val prompt: String,
    @Column(length = 40) val size: String? = null,
    @Column(length = 40) val quality: String? = null,
    @Column(length = 40) val style: String? = null,
    @Column(name = "requested_by", nullable = false, length = 255) val requestedBy: String,
    @Column(name = "requested_at", nullable = false) val requestedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "started_at") var startedAt: OffsetDateTime? = null,
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20)
    var status: DesignImageJobStatus = DesignImageJobStatus.QUEUED,
    @Column(columnDefinition = "text") var reason: String? = null,
    @Column(name = "image_id") var imageId: Long? = null,
    @Column(length = 255) val name: String? = null,
    @Column(name = "source_id", length = 80) val sourceId: String? = null,
    @Column(name = "mask_location", length = 1000) val maskLocation: String? = null,
    @Column(length = 255) val upscaler: String? = null,
    @Column val scale: Double? = null,
    @Column val strength: Double? = null,
    @Column(length = 255) val checkpoint: String? = null,
    @Column(name = "negative_prompt", columnDefinition = "text") val negativePrompt: String? = null,
    @Column val feather: Int? = null,
    @Column(name = "finished_at") var finishedAt: OffsetDateTime? = null,
    @Column(name = "catalog_id") var catalogId: Long? = null,
)

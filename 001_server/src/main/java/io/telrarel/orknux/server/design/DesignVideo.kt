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
 * One row per requested clip, stored in design_video. The id is null until the database assigns it
 * on insert. Status starts at QUEUED and is kept as its name, so renaming a DesignVideoStatus
 * constant leaves existing rows unreadable. Settings left null were not given in the request. The
 * mutable fields are filled in as the job runs and finishes, while what was requested stays fixed
 * once the row is created.
 */
@Entity
@Table(name = "design_video")
class DesignVideo(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "model_id")
    val modelId: Long?,

    @Column(name = "model_name", nullable = false, length = 255)
    val modelName: String,

    @Column(nullable = false, columnDefinition = "text")
    val prompt: String,

    @Column(nullable = false, length = 255)
    var name: String,

    @Column
    val seconds: Int? = null,

    @Column(length = 40)
    val size: String? = null,

    @Column
    val frames: Int? = null,

    @Column
    val fps: Int? = null,

    @Column
    val width: Int? = null,

    @Column
    val height: Int? = null,

    @Column
    val seed: Long? = null,

    // The still the clip was drawn from, when there was one.
    @Column(name = "start_image_id", length = 80)
    val startImageId: String? = null,

    @Column(name = "requested_by", nullable = false, length = 255)
    val requestedBy: String,

    @Column(name = "requested_at", nullable = false)
    val requestedAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "started_at")
    var startedAt: OffsetDateTime? = null,

    @Column(name = "finished_at")
    var finishedAt: OffsetDateTime? = null,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    var status: DesignVideoStatus = DesignVideoStatus.QUEUED,

    @Column(columnDefinition = "text")
    var reason: String? = null,

    // The id the provider gave the job.
    @Column(name = "remote_id", length = 255)
    var remoteId: String? = null,

    @Column
    var progress: Int? = null,

    @Column(length = 255)
    var filename: String? = null,

    @Column(name = "content_type", length = 120)
    var contentType: String? = null,

    @Column(name = "size_bytes")
    var sizeBytes: Long? = null,

    // Where the clip is stored.
    @Column(length = 1000)
    var location: String? = null,

    // A still for the clip, stored beside it.
    @Column(name = "poster_location", length = 1000)
    var posterLocation: String? = null,

    @Column(name = "poster_content_type", length = 120)
    var posterContentType: String? = null,

    @Column(name = "duration_seconds")
    var durationSeconds: Double? = null,

    // The clip this one was made from, when it is a version of another rather than
    // a render in its own right.
    @Column(name = "version_of")
    val versionOf: Long? = null,

    // The video this one was enlarged from, and the upscaler that did it.
    @Column(name = "upscaled_from")
    val upscaledFrom: Long? = null,

    @Column(length = 255)
    val upscaler: String? = null,
    @Column
    val scale: Double? = null,

    // Sampling progress, in frames.
    @Column(name = "frames_done")
    var framesDone: Int? = null,
    @Column(name = "frames_total")
    var framesTotal: Int? = null,

    @Column(name = "catalog_id")
    var catalogId: Long? = null,
)

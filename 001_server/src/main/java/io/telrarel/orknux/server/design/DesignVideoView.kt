/*
 * Holds one snapshot of a video design request as an immutable data class: its status, generation
 * settings, timing, progress and output file details, with nullable fields for values that may be
 * absent.
 */
package io.telrarel.orknux.server.design

/**
 * Data class equality, hashCode and copy cover every constructor field, so two views that differ
 * only in asOf compare unequal; the trailing defaulted fields can be left out at construction.
 */
data class DesignVideoView(
    val id: String,
    val status: DesignVideoStatus,
    val name: String,
    val prompt: String,
    val modelId: String?,
    val model: String,
    val seconds: Int?,
    val size: String?,
    val frames: Int?,
    val fps: Int?,
    val width: Int?,
    val height: Int?,
    val seed: String?,
    val startImageId: String?,
    val startImageUrl: String?,
    val requestedBy: String,
    val requestedAt: String,
    val startedAt: String?,
    val finishedAt: String?,
    val reason: String?,
    val progress: Int?,
    val progressSamplingOnly: Boolean,
    val asOf: String,
    val ahead: Int?,
    val url: String?,
    val posterUrl: String?,
    val contentType: String?,
    val sizeBytes: Int?,
    val durationSeconds: Double?,
    val versionOf: String? = null,
    val upscaledFrom: String? = null,
    val upscaler: String? = null,
    val scale: Double? = null,
    val framesDone: Int? = null,
    val framesTotal: Int? = null,
    /** Empty when unattributed. */
    val catalogId: String = "",
    val catalogName: String = "",
)

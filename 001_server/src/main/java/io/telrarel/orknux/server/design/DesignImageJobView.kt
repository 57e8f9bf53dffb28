package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.workflow.ArtifactView

/** A row of the queue: what was asked for, its status, and eventually the image itself. */
data class DesignImageJobView(
    val id: String,
    val status: DesignImageJobStatus,
    val prompt: String,
    val modelId: String?,
    val model: String,
    val size: String?,
    val quality: String?,
    val style: String?,
    val requestedBy: String,
    val requestedAt: String,
    val startedAt: String?,
    val reason: String?,
    /** How many jobs are ahead of this one. */
    val ahead: Int?,
    val name: String,
    val sourceId: String?,
    val upscaler: String? = null,
    val scale: Double? = null,
    val strength: Double? = null,
    val checkpoint: String? = null,
    val negativePrompt: String? = null,
    val feather: Int? = null,
    val image: ArtifactView?,
    val progress: Int? = null,
    val secondsLeft: Int? = null,
    val typicalSeconds: Int? = null,
    val asOf: String? = null,
)

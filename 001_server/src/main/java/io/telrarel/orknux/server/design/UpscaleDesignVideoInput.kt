/*
 * Request to upscale one workspace video by a scale factor with a model; algorithm defaults to
 * null.
 */
package io.telrarel.orknux.server.design

data class UpscaleDesignVideoInput(
    val workspaceId: String,
    val videoId: String,
    val modelId: String,
    val algorithm: String? = null,
    val scale: Double,
)

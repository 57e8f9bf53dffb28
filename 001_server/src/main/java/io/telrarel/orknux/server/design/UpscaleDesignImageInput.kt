/*
 * Request to upscale one workspace image by a scale factor with a model; algorithm defaults to
 * null.
 */
package io.telrarel.orknux.server.design

data class UpscaleDesignImageInput(
    val workspaceId: String,
    val imageId: String,
    val modelId: String,
    val algorithm: String? = null,
    val scale: Double,
)

package io.telrarel.orknux.server.design

/**
 * What a client sends to draw a new piece of concept art.
 */
data class DrawDesignImageInput(
    /** The workspace the image is drawn in. */
    val workspaceId: String,
    /** The model used for the drawing. */
    val modelId: String,
    /** The prompt the image is drawn from. */
    val prompt: String,
    /** The image size. */
    val size: String? = null,
    /** The rendering quality. */
    val quality: String? = null,
    /** The style applied to the image. */
    val style: String? = null,
    /** What the user named this image. */
    val name: String? = null,
    /** Things to keep out of the image. */
    val negativePrompt: String? = null,
    /** The catalog the image files under. */
    val catalogId: String? = null,
)

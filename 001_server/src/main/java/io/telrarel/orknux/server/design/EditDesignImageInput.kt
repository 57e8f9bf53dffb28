package io.telrarel.orknux.server.design

/**
 * What a client sends to repaint part of a concept image.
 */
data class EditDesignImageInput(
    /** The workspace whose image is repainted. */
    val workspaceId: String,
    /** The image being repainted. */
    val imageId: String,
    /** The model used for the edit. */
    val modelId: String,
    /** What now belongs in the masked region. */
    val prompt: String,
    /** The mask marking the region to repaint. */
    val mask: String,
    /** What the result is named, as on drawing. */
    val name: String? = null,
    /** Things to keep out of the repainted region, as on drawing. */
    val negativePrompt: String? = null,
    /** How many pixels the mask's edge bleeds across; absent means the server's default. */
    val feather: Int? = null,
)

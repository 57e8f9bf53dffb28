/*
 * Holds one harmonize request, with required IDs and prompt, and with strength, checkpoint and
 * negative prompt left null when omitted.
 */
package io.telrarel.orknux.server.design

data class HarmonizeDesignImageInput(
    val workspaceId: String,
    val imageId: String,
    val modelId: String,
    val prompt: String,
    val strength: Double? = null,
    val checkpoint: String? = null,
    val negativePrompt: String? = null,
)

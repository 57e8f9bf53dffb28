/*
 * Input for keeping an image change; only layers is optional, defaulting to null.
 */
package io.telrarel.orknux.server.design

data class KeepDesignImageChangeInput(
    val workspaceId: String,
    val imageId: String,
    val image: String,
    val change: String,
    val layers: List<DesignImageLayerInput>? = null,
)

package io.telrarel.orknux.server.design

/**
 * One layer of a picture as it is listed: its id, name, flags, and where to fetch the pixels.
 */
data class DesignImageLayerView(
    val id: String,
    val name: String?,
    val visible: Boolean,
    val picture: Boolean,
    val url: String,
)

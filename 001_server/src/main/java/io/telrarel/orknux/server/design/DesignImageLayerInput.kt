package io.telrarel.orknux.server.design

/**
 * One layer of a proposed composition, with its image inlined.
 */
data class DesignImageLayerInput(
    val name: String? = null,
    val visible: Boolean,
    val picture: Boolean = false,
    val image: String,
)

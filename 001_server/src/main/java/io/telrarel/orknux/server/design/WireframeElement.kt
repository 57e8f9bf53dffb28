package io.telrarel.orknux.server.design

/** One element of a wireframe: its type, position, size, optional text and props. */
data class WireframeElement(
    val id: String,
    val type: WireframeElementType,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val text: String?,
    val props: Map<String, Any?>,
)

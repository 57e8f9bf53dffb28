package io.telrarel.orknux.server.design

/** The image editor's tool settings and their upper limits. */
data class ImageEditorSettingsView(
    val brush: Int,
    val brushMost: Int,
    val blur: Int,
    val blurMost: Int,
    val blurFalloff: Int,
    val blurFalloffMost: Int,
    val feather: Int,
    val featherMost: Int,
    val layersMost: Int,
    val brushOpacity: Int,
    val brushHardness: Int,
    val markerOpacity: Int,
)

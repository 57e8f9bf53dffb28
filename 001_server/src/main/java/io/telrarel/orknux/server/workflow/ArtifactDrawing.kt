package io.telrarel.orknux.server.workflow

/** What a picture was drawn with and by whom, as an artifact shows it; absent for a plain file. */
data class ArtifactDrawing(
    val model: String,
    val modelId: String? = null,
    val size: String? = null,
    val quality: String? = null,
    val style: String? = null,
    val drawnBy: String? = null,
)

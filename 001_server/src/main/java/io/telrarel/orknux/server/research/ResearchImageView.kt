package io.telrarel.orknux.server.research

/**
 * A captured figure as the gallery renders it: everything the [ResearchImage] holds plus
 * ready-to-use links. [fileUrl] opens the full copy; [previewUrl] points to the preview.
 * [artifactId] identifies the stored artifact.
 */
data class ResearchImageView(
    val number: Int,
    val caption: String,
    val url: String,
    val page: String?,
    val contentType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val artifactId: Long,
    val fileUrl: String,
    val previewUrl: String,
)

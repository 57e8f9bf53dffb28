package io.telrarel.orknux.server.research

/**
 * One image the research run saved, plus the number the report cites it by.
 *
 * [caption] is the report-ready description. [url] is the image's source URL; [page] is the page
 * it appeared on, if known.
 */
data class ResearchImage(
    val number: Int,
    val caption: String,
    val url: String,
    val page: String?,
    /** The bytes' MIME type (e.g. `image/jpeg`). */
    val contentType: String,
    /** Size of the saved file in bytes. */
    val sizeBytes: Long,
    /** Pixel size of the saved file. */
    val width: Int,
    val height: Int,
    /** Id of the stored artifact. */
    val artifactId: Long,
)

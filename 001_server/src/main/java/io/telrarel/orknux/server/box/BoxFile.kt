package io.telrarel.orknux.server.box

/**
 * A file read from a box, with whether it is text, its size, line count and etag.
 */
class BoxFile(
    val bytes: ByteArray,
    val text: Boolean,
    val size: Long,
    val lineCount: Int?,
    val etag: String?,
)

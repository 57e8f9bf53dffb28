package io.telrarel.orknux.orkbox

/** A file as read: its bytes (or the lines asked for), whether it is text, its whole size and lines, and its etag. */
class FileContent(
    val bytes: ByteArray,
    val text: Boolean,
    val size: Long,
    val lineCount: Int?,
    val etag: String,
)

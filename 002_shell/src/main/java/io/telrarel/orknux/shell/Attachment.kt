package io.telrarel.orknux.shell

/** A file attached to a message: its id, file name, content type and size in bytes. */
data class Attachment(
    val id: Long,
    val filename: String,
    val contentType: String?,
    val sizeBytes: Long,
)

package io.telrarel.orknux.server.attachment

/**
 * A stored chat attachment's fields, with no storage location.
 */
data class ChatAttachmentView(
    /** Store id of the persisted row. */
    val id: Long,
    val filename: String,
    val contentType: String,
    val sizeBytes: Long,
    val uploadedBy: String,
)

package io.telrarel.orknux.server.issue

/** A file on an issue, with the address it downloads from. */
data class IssueAttachmentView(
    val id: Long,
    val commentId: Long?,
    val filename: String,
    val contentType: String,
    val size: Long,
    val url: String,
    val uploadedBy: String,
    val uploadedAt: String,
    /** You can take down only what you put up. */
    val mine: Boolean,
)

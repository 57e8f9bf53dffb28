package io.telrarel.orknux.server.issue

/** A comment as callers see it; [mine] says whether the caller may change it. */
data class IssueCommentView(
    val id: Long,
    val author: String,
    val content: String,
    val createdAt: String,
    val editedAt: String?,
    val mine: Boolean,
)

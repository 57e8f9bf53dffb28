package io.telrarel.orknux.server.issue

/** One column of the board: a status, and how many issues sit in it. */
data class IssueStatusCount(
    val status: String,
    val issues: Long,
)

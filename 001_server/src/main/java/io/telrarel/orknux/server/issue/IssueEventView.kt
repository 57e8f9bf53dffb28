package io.telrarel.orknux.server.issue

/** One entry of an issue's history. */
data class IssueEventView(
    val id: Long,
    val kind: IssueEventKind,
    val actor: String,
    val was: String?,
    val became: String?,
    val at: String,
)

package io.telrarel.orknux.server.issue

/** The other issue of a relation, seen from the issue being read; [outgoing] when it was made from this side. */
data class IssueRelationView(
    val id: Long,
    val kind: IssueRelationKind,
    val outgoing: Boolean,
    val issueId: Long,
    val number: Int,
    val title: String,
    val status: String,
    val linkedBy: String,
    val linkedAt: String,
)

package io.telrarel.orknux.server.issue

/** Someone following an issue. */
data class IssueObserverView(
    val id: Long,
    val kind: AssigneeKind,
    val observerId: String,
    val addedBy: String,
    val addedAt: String,
)

package io.telrarel.orknux.server.issue

/** What `createIssue` and `updateIssue` take; on an update, what is left out stays as it is. */
data class IssueInput(
    val title: String? = null,
    val description: String? = null,
    val status: String? = null,
    val typeId: Long? = null,
    val labels: List<String>? = null,
    val assigneeKind: AssigneeKind? = null,
    val assigneeId: String? = null,
)

package io.telrarel.orknux.server.workspace

/** One page of the audit trail, newest first unless asked otherwise. */
data class WorkspaceAuditPage(
    val content: List<WorkspaceAuditView>,
    val totalElements: Long,
    val page: Int,
    val size: Int,
)

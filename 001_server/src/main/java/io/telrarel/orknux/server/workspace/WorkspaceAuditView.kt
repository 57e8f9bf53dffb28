package io.telrarel.orknux.server.workspace

/** One line of the audit trail as read back. */
data class WorkspaceAuditView(
    val id: Long,
    val workspaceId: Long?,
    val workspaceName: String?,
    val category: WorkspaceAuditCategory,
    val message: String,
    val actor: String,
    val automated: Boolean,
    val occurredAt: String,
)

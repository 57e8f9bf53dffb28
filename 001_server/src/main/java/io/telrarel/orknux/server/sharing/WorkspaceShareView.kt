/*
 * Immutable record of one component shared from an owner workspace to a grantee workspace, with
 * its grant and creation details.
 */
package io.telrarel.orknux.server.sharing

/**
 * Every id is required, but the component and workspace names may be null.
 */
data class WorkspaceShareView(
    val id: Long,
    val kind: ShareKind,
    val componentId: Long,
    val componentName: String?,
    val grant: String,
    val ownerWorkspaceId: Long,
    val ownerWorkspaceName: String?,
    val granteeWorkspaceId: Long,
    val granteeWorkspaceName: String?,
    val createdAt: String,
    val createdBy: String,
)

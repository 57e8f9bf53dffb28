/*
 * Carries the sharer, the grantee, and the kind and id of the component to lend.
 */
package io.telrarel.orknux.server.sharing

data class ShareInput(
    val workspaceId: Long,
    val granteeWorkspaceId: Long,
    val kind: ShareKind,
    val componentId: Long,
)

package io.telrarel.orknux.server.workspace

/**
 * An admin workspace's settings as read back: the workspace, whether it is on, what
 * it reaches, its scopes and its tools.
 */
data class AdminWorkspaceView(
    val workspaceId: Long,
    val enabled: Boolean,
    val reachAll: Boolean,
    val reach: List<Long>,
    val scopes: List<AdminWorkspaceScope>,
    val tools: List<AdminWorkspaceTool>,
)

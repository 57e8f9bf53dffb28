package io.telrarel.orknux.server.workspace

/**
 * An admin workspace's settings as written in one go: whether it is on, what it
 * reaches, which scopes its agents read and which tools it has. Reach, scopes and
 * tools default to empty.
 */
data class AdminWorkspaceInput(
    val enabled: Boolean,
    val reachAll: Boolean,
    val reach: List<Long> = emptyList(),
    val scopes: List<AdminWorkspaceScope> = emptyList(),
    val tools: List<AdminWorkspaceTool> = emptyList(),
)

package io.telrarel.orknux.server.workspace

/** One page of the workspaces the caller sees, by name. */
data class WorkspacePage(
    val content: List<WorkspaceView>,
    val totalElements: Int,
    val page: Int,
    val size: Int,
)

package io.telrarel.orknux.server.workflow

/** A request to start a new workflow in a workspace. */
data class CreateWorkflowInput(
    val workspaceId: Long,
    val name: String,
    val description: String? = null,
)

package io.telrarel.orknux.server.research

/** Inputs for creating a mode. */
data class CreateResearchModeInput(
    val workspaceId: Long,
    val name: String,
    val workflowId: Long? = null,
    val copyOfModeId: Long? = null,
)

package io.telrarel.orknux.workflow.execution

/** A request to run a workflow of a workspace. */
data class StartExecutionInput(
    val workspaceId: Long,
    val workflowId: Long,
    val trigger: ExecutionTrigger,
    val input: String? = null,
    val version: GraphVersion = GraphVersion.PUBLISHED,
    val resume: ResumePoint? = null,
    val startedFrom: Long? = null,
    val parentExecutionId: Long? = null,
)

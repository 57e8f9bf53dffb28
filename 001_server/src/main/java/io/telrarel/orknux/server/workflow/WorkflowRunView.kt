package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.workflow.execution.WorkflowExecution

/** A run of a workflow: how it was started, where it stands, what it ended with. */
data class WorkflowRunView(
    val id: Long,
    val workspaceId: Long,
    val workflowId: Long,
    val workflowName: String,
    val status: String,
    val trigger: String,
    val draft: Boolean,
    val input: String?,
    val output: String?,
    val error: String?,
    val parentRunId: Long?,
    val startedAt: String,
    val finishedAt: String?,
) {
    /**
     * The run must be saved, or the null id throws. carried is shown as the output, and a null
     * ranDraft counts as false.
     */
    constructor(run: WorkflowExecution) : this(
        requireNotNull(run.id), run.workspaceId, run.workflowId, run.workflowName, run.status.name, run.trigger.name,
        run.ranDraft == true, run.input, run.carried, run.error, run.parentExecutionId, run.startedAt.toString(), run.finishedAt?.toString(),
    )
}

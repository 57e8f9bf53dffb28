package io.telrarel.orknux.server.workflow

/**
 * A workflow's assignment to a workspace: the workflow's name and description, the assignment's own on/off
 * switch, whether the workflow is hidden, the latest run, and the next run.
 */
data class WorkspaceWorkflowView(
        val id: Long,
        val workflowId: Long,
        val name: String,
        val description: String?,
        val enabled: Boolean,
        val hidden: Boolean = false,
        val lastRun: LastRunView? = null,
        val nextRun: String? = null
) {
    /**
     * Builds the view from a saved assignment; requireNotNull throws IllegalArgumentException if
     * the assignment or its workflow has no id yet, so only persisted entities can be passed.
     * Name, description and hidden come from the workflow, enabled from the assignment.
     */
    constructor(assignment: WorkspaceWorkflow, lastRun: LastRunView? = null, nextRun: String? = null) :
            this(
                    requireNotNull(assignment.id),
                    requireNotNull(assignment.workflow.id),
                    assignment.workflow.name,
                    assignment.workflow.description,
                    assignment.enabled,
                    assignment.workflow.hidden,
                    lastRun,
                    nextRun)
}

package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run was asked of a workflow that does not exist. */
class WorkflowNotFoundException(val workflowId: Long) : RuntimeException("No workflow with id $workflowId"), Refusal {
    /**
     * The refusal's one argument is the id that matched no workflow.
     */
    override val arguments: Map<String, Any?> get() = mapOf("workflowId" to workflowId)
}

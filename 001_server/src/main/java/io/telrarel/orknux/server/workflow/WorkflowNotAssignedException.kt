/*
 * Signals that a workflow is not assigned to a workspace, reporting both ids.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

class WorkflowNotAssignedException(
    val workspaceId: Long,
    val workflowId: Long,
) : RuntimeException("Workflow $workflowId is not assigned to workspace $workspaceId"), Refusal {
    /**
     * A fresh map is built on every read of this property.
     */
    override val arguments: Map<String, Long> get() = mapOf("workspaceId" to workspaceId, "workflowId" to workflowId)
}

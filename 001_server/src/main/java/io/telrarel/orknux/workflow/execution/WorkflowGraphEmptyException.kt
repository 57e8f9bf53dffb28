package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run was asked of a graph with no nodes. */
class WorkflowGraphEmptyException(val workflowId: Long) : RuntimeException("This workflow has no nodes, so there is nothing to run"), Refusal {
    /**
     * Only the workflow's id, keyed workflowId, goes with this refusal.
     */
    override val arguments: Map<String, Any?> get() = mapOf("workflowId" to workflowId)
}

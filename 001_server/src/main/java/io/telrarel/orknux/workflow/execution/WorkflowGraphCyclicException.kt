package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run was asked of a graph whose edges close a cycle. */
class WorkflowGraphCyclicException(val workflowId: Long) : RuntimeException("The edges of this workflow close a cycle, so it cannot run"), Refusal {
    /**
     * The workflow's id, under workflowId, is this refusal's only argument.
     */
    override val arguments: Map<String, Any?> get() = mapOf("workflowId" to workflowId)
}

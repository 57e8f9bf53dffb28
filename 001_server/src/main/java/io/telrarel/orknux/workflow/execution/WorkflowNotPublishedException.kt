package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run of the published graph was asked of a workflow never published. */
class WorkflowNotPublishedException(val workflowId: Long) : RuntimeException("This workflow was never published; publish it or run its draft"), Refusal {
    /**
     * The never-published workflow's id, keyed workflowId, is the only argument.
     */
    override val arguments: Map<String, Any?> get() = mapOf("workflowId" to workflowId)
}

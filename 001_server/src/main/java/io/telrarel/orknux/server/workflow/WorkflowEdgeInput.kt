package io.telrarel.orknux.server.workflow

/**
 * A drawn edge. Endpoints are the nodes' **keys**, not row ids.
 */
data class WorkflowEdgeInput(
        val source: String,
        val target: String,
        val branch: EdgeBranch? = null,
        val option: String? = null,
)

package io.telrarel.orknux.server.workflow

/**
 * A workflow with its saved nodes and edges, returned in one go.
 */
data class WorkflowGraphView(
    val workflowId: Long,
    val name: String,
    val description: String?,
    val status: WorkflowStatus,
    val enabled: Boolean = true,
    /**
     * The assignment this workflow is attached to, if any.
     */
    val assignmentId: Long? = null,
    val nodes: List<WorkflowNodeView>,
    val edges: List<WorkflowEdgeView>,
    /**
     * The problems this graph carries as it was read.
     */
    val problems: List<GraphProblem> = emptyList(),
    /**
     * The revision these nodes and edges were read at.
     */
    val revision: Long = 0,
    val autosaveMillis: Int = 0,
)

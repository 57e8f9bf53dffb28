package io.telrarel.orknux.server.workflow

/**
 * The whole graph, handed over in one save.
 */
data class WorkflowGraphInput(
    val nodes: List<WorkflowNodeInput>,
    val edges: List<WorkflowEdgeInput>,
    /**
     * The revision this graph was drawn on.
     */
    val baseRevision: Int? = null,
    val viewer: String? = null,
)

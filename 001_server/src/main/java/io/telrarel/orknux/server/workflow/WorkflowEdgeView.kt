package io.telrarel.orknux.server.workflow

/** A drawn edge, with its endpoints named by node key. */
data class WorkflowEdgeView(
    val source: String,
    val target: String,
    val branch: EdgeBranch? = null,
    val option: String? = null,
) {
  /**
   * Maps a saved edge to keys, renaming branchOption to option.
   */
  constructor(
      edge: WorkflowEdge
  ) : this(edge.sourceKey, edge.targetKey, edge.branch, edge.branchOption)
}

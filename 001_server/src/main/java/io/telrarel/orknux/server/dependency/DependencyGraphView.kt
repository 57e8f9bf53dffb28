package io.telrarel.orknux.server.dependency

/** A dependency graph as a list of nodes and the edges between them. */
data class DependencyGraphView(
    val nodes: List<DependencyGraphNode>,
    val edges: List<DependencyGraphEdge>,
)

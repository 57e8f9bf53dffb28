package io.telrarel.orknux.server.dependency

/** A directed edge between two [DependencyGraphNode.key]s. */
data class DependencyGraphEdge(val from: String, val to: String)

package io.telrarel.orknux.server.diagram

/** One diagram shape's entry for the search index: the diagram it lives in, its node [nodeId], and its [label]. */
data class DiagramIndexEntry(val diagramId: Long, val diagramName: String, val nodeId: String, val label: String)

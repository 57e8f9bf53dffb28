package io.telrarel.orknux.server.diagram

/**
 * One place a search matched in a diagram.
 * [field] names where the match was; [nodeId] and [edgeId] point at the node or edge it was
 * found on; [snippet] is the text around the match.
 */
data class DiagramHit(
    val diagramId: Long,
    val diagramName: String,
    val catalogName: String,
    val field: String,
    val nodeId: String?,
    val nodeLabel: String?,
    val edgeId: String?,
    val snippet: String,
)

/*
 * Immutable record of one named entry, its workspace and a diagram count.
 */
package io.telrarel.orknux.server.diagram

data class DiagramCatalogView(
    val id: Long,
    val workspaceId: Long,
    val name: String,
    val diagramCount: Int,
)

package io.telrarel.orknux.server.diagram

/**
 * A z-order band of a diagram: a name, a visibility flag, a lock flag.
 */
data class DiagramLayer(
    val id: String,
    val name: String,
    val visible: Boolean = true,
    val locked: Boolean = false,
)

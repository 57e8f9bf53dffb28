package io.telrarel.orknux.server.diagram

/**
 * The drawing itself: what is on the canvas.
 *
 * A drawing saved before layers is not a broken one: it stands in the base layer.
 */
data class DiagramDrawing(val nodes: List<DiagramShape>, val edges: List<DiagramLink>, val layers: List<DiagramLayer> = emptyList()) {

  val size: Int
    get() = nodes.size + edges.size

  /**
   * The layers as they are in force: a file saved before any existed stands in the base.
   */
  val effectiveLayers: List<DiagramLayer>
    get() = layers.ifEmpty { listOf(BASE) }

  /**
   * The layer a shape or line belongs to: its own, or the first layer in force when it names none.
   */
  fun layerOf(layer: String?): String = layer ?: effectiveLayers.first().id

  /**
   * What is on the canvas *now*: the shapes on layers left showing, and the lines between two of them.
   */
  fun visible(): DiagramDrawing {
    val hidden = effectiveLayers.filterNot { it.visible }.map { it.id }.toSet()
    // With nothing hidden the same instance comes back, not a copy.
    if (hidden.isEmpty()) return this
    val shown = nodes.filter { layerOf(it.layer) !in hidden }
    val left = shown.map { it.id }.toSet()
    // A line is dropped when its own layer is hidden or when either end lost its shape, so no line
    // is left hanging.
    return copy(nodes = shown, edges = edges.filter { layerOf(it.layer) !in hidden && it.from in left && it.to in left })
  }

  companion object {
    val EMPTY = DiagramDrawing(emptyList(), emptyList())
    val BASE = DiagramLayer("base", "Base")
  }
}

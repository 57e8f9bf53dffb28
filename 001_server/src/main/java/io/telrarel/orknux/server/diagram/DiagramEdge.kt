package io.telrarel.orknux.server.diagram

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * One edge of a diagram, joining the nodes named by [sourceKey] and [targetKey]. The
 * optional fields are `null` when they are not set.
 */
@Entity
@Table(name = "diagram_edge")
class DiagramEdge(
    @field:Id
    @field:GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @field:Column(name = "diagram_id", nullable = false)
    val diagramId: Long,

    @field:Column(name = "edge_key", nullable = false, length = 64)
    val key: String,

    @field:Column(nullable = false)
    val position: Int,

    @field:Column(name = "source_key", nullable = false, length = 64)
    val sourceKey: String,

    @field:Column(name = "target_key", nullable = false, length = 64)
    val targetKey: String,

    @field:Column(columnDefinition = "text")
    val label: String? = null,

    @field:Column(nullable = false, length = 20)
    val kind: String,

    @field:Column(name = "line_style", length = 20)
    val lineStyle: String? = null,

    @field:Column(name = "start_end", length = 20)
    val startEnd: String? = null,

    @field:Column(name = "end_end", length = 20)
    val endEnd: String? = null,

    @field:Column(length = 20)
    val routing: String? = null,

    @field:Column(name = "layer_key", length = 64)
    val layerKey: String? = null,

    // The bend points, kept as text.
    @field:Column(columnDefinition = "text")
    val points: String? = null,

    @field:Column(name = "label_at")
    val labelAt: Double? = null,

    @field:Column(length = 7)
    val color: String? = null,

    @field:Column
    val width: Int? = null,

    @field:Column(name = "from_side", length = 8)
    val fromSide: String? = null,

    @field:Column(name = "to_side", length = 8)
    val toSide: String? = null,

    @field:Column(name = "from_at")
    val fromAt: Double? = null,

    @field:Column(name = "to_at")
    val toAt: Double? = null,
)

package io.telrarel.orknux.server.diagram

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * One node of a diagram, identified within it by its own [key].
 *
 * [position] is its place in the diagram's drawing order. [parentKey] and [layerKey] hold keys of
 * the same diagram.
 */
@Entity
@Table(name = "diagram_node")
class DiagramNode(
        @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
        val id: Long? = null,

        @Column(name = "diagram_id", nullable = false)
        val diagramId: Long,

        @Column(name = "node_key", nullable = false, length = 64)
        val key: String,

        @Column(nullable = false) val position: Int,
        @Column(nullable = false, length = 20) val kind: String,
        @Column(nullable = false, columnDefinition = "text") val label: String,
        @Column(nullable = false) val x: Int,
        @Column(nullable = false) val y: Int,
        @Column(nullable = false) val w: Int,
        @Column(nullable = false) val h: Int,

        @Column(length = 7) val color: String? = null,
        @Column(columnDefinition = "text") val notes: String? = null,

        @Column(name = "parent_key", length = 64) val parentKey: String? = null,
        @Column(name = "layer_key", length = 64) val layerKey: String? = null,

        @Column(columnDefinition = "text") val link: String? = null,
        @Column(columnDefinition = "text") val image: String? = null,

        @Column(name = "border_color", length = 7) val borderColor: String? = null,
        @Column(name = "border_width") val borderWidth: Int? = null,
        val rotation: Int? = null,

        @Column(name = "text_align", length = 8) val textAlign: String? = null,
        @Column(name = "text_valign", length = 8) val textValign: String? = null,
        @Column(name = "text_size") val textSize: Int? = null,
        @Column(name = "text_fit") val textFit: Boolean? = null,
        @Column(columnDefinition = "text") val source: String? = null
)

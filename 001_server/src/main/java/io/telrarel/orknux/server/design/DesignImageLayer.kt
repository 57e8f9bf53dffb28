package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * One layer of one image in a design workspace; [location] names where its pixels are stored.
 */
@Entity
@Table(name = "design_image_layer")
class DesignImageLayer(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(name = "image_id", nullable = false, length = 80)
    var imageId: String,

    @Column(name = "layer_order", nullable = false)
    val place: Int,

    @Column(nullable = false)
    val picture: Boolean,

    @Column(length = 255)
    val name: String?,

    @Column(nullable = false)
    val visible: Boolean,

    @Column(name = "size_bytes", nullable = false)
    val sizeBytes: Long,

    @Column(nullable = false, length = 1000)
    val location: String,
)

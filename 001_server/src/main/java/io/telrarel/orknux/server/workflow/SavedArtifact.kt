package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A file kept in a workspace's Artifacts box, known as SAVED-n; its bytes are in attachment storage
 * at [location]. A wireframe's page or a picture hosted from Design names what it hosts.
 */
@Entity
@Table(name = "saved_artifact")
class SavedArtifact(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Long? = null,
    @Column(nullable = false) val workspaceId: Long,
    @Column(nullable = false, length = 120) var name: String,
    @Column(nullable = false, length = 500) var description: String,
    @Column(nullable = false) var contentType: String,
    @Column(nullable = false) var sizeBytes: Int,
    @Column(nullable = false, length = 1024) var location: String,
    @Column(nullable = false) val savedBy: String,
    @Column(nullable = false) val savedAt: OffsetDateTime = OffsetDateTime.now(),
    var hostedWireframeId: Long? = null,
    var hostedImageId: Long? = null,
)

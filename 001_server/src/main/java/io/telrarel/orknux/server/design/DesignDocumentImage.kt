package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * An image embedded in a [DesignDocument]'s body, linking a stored
 * artifact to its document.
 */
@Entity
@Table(name = "design_document_image")
class DesignDocumentImage(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "document_id", nullable = false)
    val documentId: Long,
    /** Id of the stored artifact. */
    @Column(name = "artifact_id", nullable = false, length = 64)
    val artifactId: String
)

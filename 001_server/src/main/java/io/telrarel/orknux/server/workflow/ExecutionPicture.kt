package io.telrarel.orknux.server.workflow

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A picture an IMAGE node drew in a run (the artifact IMAGE-id), its file kept in the attachment
 * store at [location]; it stays with the run it was drawn in.
 */
@Entity
@Table(name = "execution_picture")
class ExecutionPicture(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "execution_id", nullable = false) val executionId: Long,
    @Column(name = "node_key", nullable = false, length = 64) val nodeKey: String,
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long,
    @Column(columnDefinition = "text") val prompt: String? = null,
    @Column(nullable = false, length = 255) val filename: String,
    @Column(name = "content_type", nullable = false, length = 100) val contentType: String,
    @Column(name = "size_bytes", nullable = false) val sizeBytes: Long,
    @Column(nullable = false, length = 500) val location: String,
    @Column(name = "drawn_at", nullable = false) val drawnAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "catalog_id") var catalogId: Long? = null,
)

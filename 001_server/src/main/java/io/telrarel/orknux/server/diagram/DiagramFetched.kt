package io.telrarel.orknux.server.diagram

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/**
 * What the last fetch read for one source of one function in a workspace, when it was read,
 * and why it failed if it did.
 */
@Entity
@Table(name = "diagram_fetched")
class DiagramFetched(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(name = "function_id", nullable = false)
    val functionId: Long,
    /** The source as written. */
    @Column(nullable = false, length = 2000)
    val source: String,
    /** The text read, if any. */
    @Column(columnDefinition = "text")
    var body: String? = null,
    @Column(name = "fetched_at", nullable = false)
    var fetchedAt: OffsetDateTime,
    /** Why the fetch failed — `null` when it succeeded. */
    @Column(columnDefinition = "text")
    var failed: String? = null,
)

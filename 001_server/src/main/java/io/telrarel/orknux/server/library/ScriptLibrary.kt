package io.telrarel.orknux.server.library

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * JavaScript a workspace's functions may import by [key]: an npm package bundled with what it
 * depends on into one module ([code]) whose default export is the package's.
 */
@Entity
@Table(name = "script_library")
class ScriptLibrary(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 64)
    val key: String,
    @Column(nullable = false, length = 214)
    val name: String,
    @Column(nullable = false, length = 255)
    val filename: String,
    @Column(nullable = false, columnDefinition = "text")
    val code: String,
    @Column(nullable = false, length = 64)
    val sha256: String,
    /** The registry it came from, e.g. `npm`. */
    @Column(nullable = false, length = 16)
    val format: String,
    @Column(name = "registry_version", length = 64)
    val registryVersion: String? = null,
    /** The packages bundled into it, `name@version` each, one a line. */
    @Column(columnDefinition = "text")
    val parts: String? = null,
    @Column(name = "uploaded_at", nullable = false)
    val uploadedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "uploaded_by", nullable = false, length = 120)
    val uploadedBy: String,
)

package io.telrarel.orknux.server.design

import jakarta.persistence.Column
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.MappedSuperclass
import java.time.OffsetDateTime

/**
 * The columns every design-asset catalog shares (images, wireframes, videos, sheets); each kind
 * keeps its catalogs in a table of its own. [isDefault] marks the one catalog per workspace that
 * members fall back to.
 */
@MappedSuperclass
abstract class DesignCatalog(
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Column(nullable = false, length = DesignCatalogs.NAME_LENGTH)
    var name: String,

    @Column(name = "is_default", nullable = false)
    val isDefault: Boolean = false,

    @Column(name = "created_by", nullable = false, length = 255)
    val createdBy: String,

    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
) {
    /**
     * The database assigns the id on insert, so it stays null until the catalog is saved. The
     * API's view requires a saved catalog.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null
}

/*
 * Maps one deleted workspace item to a row of the recycle_bin table, keeping its kind, the id it
 * had before deletion, an optional catalog id, its name, who deleted it and a text snapshot of its
 * content.
 */
package io.telrarel.orknux.server.recyclebin

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.time.OffsetDateTime

/**
 * The id stays null until insert, when the identity column fills it; deletedAt defaults to the
 * clock reading when the object is built, not when it is saved.
 */
@Entity
@Table(name = "recycle_bin")
class RecycleBinEntry(

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    val kind: RecycleBinKind,

    @Column(name = "original_id", nullable = false)
    val originalId: Long,

    @Column(name = "original_catalog_id")
    val originalCatalogId: Long? = null,

    @Column(nullable = false, length = 120)
    val name: String,

    @Column(name = "deleted_at", nullable = false)
    val deletedAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "deleted_by", nullable = false, length = 120)
    val deletedBy: String,

    @Column(nullable = false, columnDefinition = "text")
    val snapshot: String,
)

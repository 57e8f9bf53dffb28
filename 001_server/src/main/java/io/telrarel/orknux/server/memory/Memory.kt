package io.telrarel.orknux.server.memory

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * One thing an agent remembers: a titled note in a [MemoryCatalog]. Agents granted the catalog
 * search and read it; the catalog carries the workspace.
 */
@Entity
@Table(name = "memory")
class Memory(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "catalog_id", nullable = false)
    var catalogId: Long,
    @Column(nullable = false, length = 255)
    var title: String,
    @Column(nullable = false, columnDefinition = "text")
    var content: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false, length = 120)
    val createdBy: String,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String,
)

package io.telrarel.orknux.server.memory

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A workspace's pool of memories, granted to agents by name. The default one takes the memories
 * that name no catalog.
 */
@Entity
@Table(name = "memory_catalog")
class MemoryCatalog(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 120)
    var name: String,
    @Column(name = "is_default", nullable = false)
    var isDefault: Boolean = false,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false, length = 120)
    val createdBy: String = "",
)

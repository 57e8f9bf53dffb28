package io.telrarel.orknux.server.variable

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A workspace's pool of variables. Agents are granted a catalog's secrets or values by its name,
 * and a whole catalog can be lent to another workspace.
 */
@Entity
@Table(name = "variable_catalog")
class VariableCatalog(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 120)
    var name: String,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false, length = 120)
    val createdBy: String = "",
)

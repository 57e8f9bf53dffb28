package io.telrarel.orknux.server.workspace

import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.Table
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode
import java.time.OffsetDateTime

/**
 * 🔒 An admin's scope: which workspaces they reach and which scopes and tools they see.
 */
@Entity
@Table(name = "admin_workspace")
class AdminWorkspace(
    @Id
    @Column(name = "workspace_id")
    val workspaceId: Long = 0,
    @Column(name = "reach_all", nullable = false)
    var reachAll: Boolean = true,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "admin_workspace_reach", joinColumns = [JoinColumn(name = "admin_workspace_id")])
    @Column(name = "workspace_id", nullable = false)
    var reach: MutableSet<Long> = mutableSetOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "admin_workspace_scope", joinColumns = [JoinColumn(name = "admin_workspace_id")])
    @Enumerated(EnumType.STRING)
    @Column(name = "scope", nullable = false, length = 32)
    var scopes: MutableSet<AdminWorkspaceScope> = AdminWorkspaceScope.STARTS_ON.toMutableSet(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "admin_workspace_tool", joinColumns = [JoinColumn(name = "admin_workspace_id")])
    @Enumerated(EnumType.STRING)
    @Column(name = "tool", nullable = false, length = 32)
    var tools: MutableSet<AdminWorkspaceTool> = AdminWorkspaceTool.STARTS_ON.toMutableSet(),
    @Column(name = "updated_at", nullable = false)
    var updatedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "updated_by", nullable = false, length = 120)
    var updatedBy: String = "system",
) {
    // reachAll grants every workspace; otherwise only those listed in reach
    fun reaches(workspaceId: Long): Boolean = reachAll || workspaceId in reach
}

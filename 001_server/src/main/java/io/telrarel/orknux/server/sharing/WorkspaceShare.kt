/*
 * Stores one lending as a JPA row in workspace_share: the owner workspace gives the grantee access
 * to one component, identified by its kind and id. The id stays null until the database assigns it
 * on insert. That is why views call requireNotNull on shares they have loaded. createdAt is taken
 * from the clock when the object is built. Every property is a val.
 */
package io.telrarel.orknux.server.sharing

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.OffsetDateTime
import kotlin.DeprecationLevel

/** One workspace lending one of its components to another workspace. */
@Entity
@Table(name = "workspace_share")
class WorkspaceShare(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    /** The workspace owning the component. */
    @Column(name = "owner_workspace_id", nullable = false)
    val ownerWorkspaceId: Long,
    @Column(name = "grantee_workspace_id", nullable = false)
    val granteeWorkspaceId: Long,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    val kind: ShareKind,
    @Column(name = "component_id", nullable = false)
    val componentId: Long,
    @Column(name = "created_at", nullable = false)
    val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "created_by", nullable = false)
    val createdBy: String,
) {
    /**
     * The persistence provider needs a no-argument constructor to create entities for loaded rows.
     * HIDDEN deprecation keeps Kotlin code from calling it, so its zero ids and empty creator are
     * not used to build new shares.
     */
    @Suppress("unused")
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this(ownerWorkspaceId = 0, granteeWorkspaceId = 0, kind = ShareKind.VARIABLE_CATALOG, componentId = 0, createdBy = "")
}

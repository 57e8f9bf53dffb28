package io.telrarel.orknux.server.workspace

import jakarta.persistence.Column
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * A person who may administer a workspace as themselves.
 *
 * `grantedBy` is text and not a reference to anything.
 */
@Entity
@Table(name = "workspace_admin_user")
class WorkspaceAdminUser(
    @EmbeddedId val id: WorkspaceAdminUserId,

    @Column(name = "granted_at", nullable = false)
    val grantedAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "granted_by", nullable = false, length = 120)
    val grantedBy: String,
)

package io.telrarel.orknux.server.workspace

import jakarta.persistence.Column
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.Table
import java.time.OffsetDateTime

/**
 * Keeps a role-derived member out of one workspace.
 *
 * Membership comes from roles. Existence means excluded. The row has no permission column;
 * a user is either kept out of the workspace or not.
 *
 * [excludedBy] is a username rather than a foreign key.
 */
@Entity
@Table(name = "workspace_excluded_user")
class WorkspaceExcludedUser(

    @EmbeddedId val id: WorkspaceExcludedUserId,

    @Column(name = "excluded_at", nullable = false)
    val excludedAt: OffsetDateTime = OffsetDateTime.now(),

    @Column(name = "excluded_by", nullable = false, length = 120)
    val excludedBy: String

)

/*
 * Composite key of a workspace admin grant, made of a workspace id and a username. The all-default
 * parameters give JPA its no-argument constructor.
 */
package io.telrarel.orknux.server.workspace

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import java.io.Serializable

@Embeddable
data class WorkspaceAdminUserId(
    @Column(name = "workspace_id", nullable = false) val workspaceId: Long = 0,
    @Column(nullable = false, length = 120) val username: String = "",
) : Serializable

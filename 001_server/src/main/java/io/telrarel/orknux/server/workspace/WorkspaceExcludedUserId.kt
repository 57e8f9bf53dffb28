/*
 * Composite primary key of an exclusion row: a workspace id paired with a username, so each pair
 * is stored once.
 */
package io.telrarel.orknux.server.workspace

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import java.io.Serializable

@Embeddable
data class WorkspaceExcludedUserId(

    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long = 0,

    @Column(nullable = false, length = 120)
    val username: String = ""

) : Serializable

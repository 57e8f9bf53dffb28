package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A workspace id in an admin workspace's reach that belongs to no workspace.
 */
class AdminWorkspaceReachUnknownException(
    val id: Long,
) : RuntimeException("There is no workspace with id $id to reach."), Refusal {
    /**
     * The id is passed as a number, not text, so the refusal carries the exact id that was looked
     * up.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

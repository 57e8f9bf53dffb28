package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses roles that would let people who are not installation administrators open
 * admin workspaces. Names the workspaces and the roles in question.
 */
class AdminWorkspaceMemberRefusedException(
    val workspaces: List<String>,
    val roles: List<String>,
) : RuntimeException(
    "${workspaces.joinToString(", ")} " +
        (if (workspaces.size == 1) "is an admin workspace" else "are admin workspaces") +
        ", and only installation administrators may open one: " +
        "${roles.joinToString(", ")} " +
        (if (roles.size == 1) "does" else "do") +
        " not make somebody an administrator. " +
        "Switch it off in Admin > Workspaces first, or use a role with the Admin scope.",
), Refusal {
    /**
     * Both values stay lists, so each workspace and role reaches the refusal as its own entry
     * rather than as the joined text the message shows.
     */
    override val arguments: Map<String, List<String>>
        get() = mapOf("workspaces" to workspaces, "roles" to roles)
}

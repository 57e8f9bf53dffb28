package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** A role still held by people or opening workspaces is not removed under them. */
class RoleInUseException(val name: String, val users: List<String>, val workspaces: List<String>) :
    RuntimeException(
        "\"$name\" is still in use" +
            (if (users.isEmpty()) "" else " by ${users.joinToString(", ")}") +
            (if (workspaces.isEmpty()) "" else " in ${workspaces.joinToString(", ")}") +
            ". Take it off them first.",
    ),
    Refusal {
    /**
     * Both lists go out even when empty; RoleAPI passes them sorted.
     */
    override val arguments: Map<String, Any>
        get() = mapOf("name" to name, "users" to users, "workspaces" to workspaces)
}

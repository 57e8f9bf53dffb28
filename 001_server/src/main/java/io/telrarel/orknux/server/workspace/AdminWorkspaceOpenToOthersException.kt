package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses making a workspace an admin workspace while roles or people that are not
 * installation administrators can still open it. The message names what has to be
 * taken off first.
 */
class AdminWorkspaceOpenToOthersException(
    val name: String,
    val roles: List<String>,
    val people: List<String>,
) : RuntimeException(
        buildString {
            /**
             * The message reads as one sentence whatever is empty: roles come first, and people
             * are joined with ", and " only when roles were named too.
             */
            append("$name cannot be an admin workspace while people who are not installation ")
            append("administrators can open it")
            if (roles.isNotEmpty()) {
                append(": take ${roles.joinToString(", ")} off it first")
            }
            if (people.isNotEmpty()) {
                // With no roles, people follow the colon directly; with both empty, only the fixed
                // reason is appended.
                append(if (roles.isEmpty()) ": " else ", and ")
                append("stop ${people.joinToString(", ")} administering it first")
            }
            append(
                ". Its agents read other workspaces, so whoever can open it could read them " +
                    "too.",
            )
        },
    ),
    Refusal {
    // "blocking" lists roles before people, so callers can show everything that has to go in one
    // list without knowing which is which.
    override val arguments: Map<String, Any?>
        get() = mapOf(
            "name" to name,
            "roles" to roles,
            "people" to people,
            // Roles and people in one list.
            "blocking" to roles + people,
        )
}

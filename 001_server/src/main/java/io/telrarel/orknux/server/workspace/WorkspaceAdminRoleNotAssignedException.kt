package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Refuses to make someone an administrator of a workspace they are not assigned to.
 */
class WorkspaceAdminRoleNotAssignedException(val names: List<String>) :
    RuntimeException(
        "${names.joinToString(", ")} cannot administer this workspace without being assigned to it. " +
            "Add them to the roles that open it, then mark them as administering.",
    ),
    Refusal {
    /**
     * Hands the refused names to the Refusal as a list under "names", so every person is reported
     * and not only the joined text.
     */
    override val arguments: Map<String, List<String>>
        get() = mapOf("names" to names)
}

package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** The user is not a member of the workspace. */
class WorkspaceMemberUnknownException(val username: String) :
    RuntimeException(
        "$username is not a member of this workspace. " +
            "Membership comes from roles, in Admin > Roles."
    ),
    Refusal {

    /**
     * Carries the username of the user who holds no role granting membership.
     */
    override val arguments: Map<String, Any> get() = mapOf("username" to username)
}

package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** Refused when changing the role of a user removed from the workspace. */
class WorkspaceMemberExcludedException(val username: String) :
    RuntimeException(
        "$username is removed from this workspace. Allow them back before changing their role."
    ),
    Refusal {

    /**
     * Carries the username so the client can name who must be allowed back first.
     */
    override val arguments: Map<String, Any> get() = mapOf("username" to username)
}

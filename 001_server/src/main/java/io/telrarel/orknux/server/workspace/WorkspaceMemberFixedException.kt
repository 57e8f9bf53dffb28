package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** Refused when changing the role of an installation administrator. */
class WorkspaceMemberFixedException(val username: String) :
    RuntimeException(
        "$username is an installation administrator, and administers every workspace."
    ),
    Refusal {

    /**
     * Carries the username of the installation administrator whose role was left unchanged.
     */
    override val arguments: Map<String, Any> get() = mapOf("username" to username)
}

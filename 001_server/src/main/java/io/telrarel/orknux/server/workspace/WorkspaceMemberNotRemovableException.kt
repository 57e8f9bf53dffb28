/*
 * Refusal thrown when an exclusion targets an installation administrator; it carries the username
 * into both its message and the refusal's arguments map.
 */
package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** Something tried to exclude an installation administrator. */
class WorkspaceMemberNotRemovableException(val username: String) :
    RuntimeException(
        "$username is an installation administrator and sees every " +
            "workspace, so cannot be removed from one."
    ),
    Refusal {

    override val arguments: Map<String, Any> get() = mapOf("username" to username)
}

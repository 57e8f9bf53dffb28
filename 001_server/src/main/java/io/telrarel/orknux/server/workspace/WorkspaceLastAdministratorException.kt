package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** Removing this user would leave the workspace without a workspace admin. */
class WorkspaceLastAdministratorException(val username: String) :
    RuntimeException(
        "$username is the last workspace admin here. " +
            "Make somebody else a workspace admin before removing yourself."
    ),
    Refusal {

    /**
     * The username is handed to the refusal so the client can build its own message.
     */
    override val arguments: Map<String, Any> get() = mapOf("username" to username)
}

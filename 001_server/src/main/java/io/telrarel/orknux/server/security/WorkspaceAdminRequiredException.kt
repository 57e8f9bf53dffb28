package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** The caller sees the workspace but does not administer it. */
class WorkspaceAdminRequiredException(val name: String) :
    RuntimeException("This needs a workspace admin of $name"),
    Refusal {
    /**
     * The workspace name, handed on with the refusal under `name`.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

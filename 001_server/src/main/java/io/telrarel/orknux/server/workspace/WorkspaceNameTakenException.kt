package io.telrarel.orknux.server.workspace

import io.telrarel.orknux.server.graphql.Refusal

/** A workspace with this name already exists. */
class WorkspaceNameTakenException(val name: String) : RuntimeException("A workspace named \"$name\" already exists"), Refusal {
    /**
     * Carries the taken name so the client can show it.
     */
    override val arguments get() = mapOf("name" to name)
}

package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** A name cannot belong to two tools in the same workspace. */
class ToolNameTakenException(val name: String) :
    RuntimeException("A tool named \"$name\" already exists in this workspace"), Refusal {
    /**
     * Passes the taken name as "name", for the client to show.
     */
    override val arguments = mapOf("name" to name)
}

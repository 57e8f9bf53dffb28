package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A name cannot belong to two actions in the same workspace. */
class ActionNameTakenException(val name: String) :
    RuntimeException("An action named \"$name\" already exists in this workspace"), Refusal {
    /**
     * The only argument is the clashing name, with no workspace id.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

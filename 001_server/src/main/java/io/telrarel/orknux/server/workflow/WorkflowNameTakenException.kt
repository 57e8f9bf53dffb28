package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** A workspace already has a workflow of this name. */
class WorkflowNameTakenException(val name: String) : RuntimeException("This workspace already has a workflow called $name"), Refusal {
    /**
     * Hands the taken name on under the key "name".
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

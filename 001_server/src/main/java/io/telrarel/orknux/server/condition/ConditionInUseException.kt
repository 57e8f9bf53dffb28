package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A condition a node still asks. */
class ConditionInUseException(val name: String) : RuntimeException("$name is used by a workflow node, so it stays"), Refusal {
    /**
     * Carries the name of the condition that is still in use.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}

package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** Two conditions of one place would share a name. */
class ConditionNameTakenException(val name: String) : RuntimeException("There is already a condition called $name here"), Refusal {
    /**
     * Carries the trimmed name that already exists in that place.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}

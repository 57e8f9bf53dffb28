package io.telrarel.orknux.server.condition

import io.telrarel.orknux.server.graphql.Refusal

/** A condition id that matches nothing. */
class ConditionNotFoundException(val id: Long) : RuntimeException("No condition with id $id"), Refusal {
    /**
     * Carries the missing id, which may be a condition's own or a member's.
     */
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}

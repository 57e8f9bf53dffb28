package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when no action has the requested id. */
class ActionNotFoundException(val id: Long) : RuntimeException("No action with id $id"), Refusal {
    /**
     * The id stays a Long in the arguments, not text.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

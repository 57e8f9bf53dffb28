package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A trigger id that matches nothing. */
class TriggerNotFoundException(val id: Long) : RuntimeException("No trigger with id $id"), Refusal {
    /**
     * Hands the id on with the refusal, apart from the message text.
     */
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}

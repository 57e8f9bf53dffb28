package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A trigger name that is blank or too long. */
class TriggerNameInvalidException(val name: String) : RuntimeException("A trigger name is 1 to 120 characters"), Refusal {
    /**
     * The 120 in the message must follow NAME_MOST in TriggerAPI.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}

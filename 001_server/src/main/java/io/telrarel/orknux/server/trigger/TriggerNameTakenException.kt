package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** Two triggers of a workspace would share a name. */
class TriggerNameTakenException(val name: String) : RuntimeException("This workspace already has a trigger called $name"), Refusal {
    /**
     * Hands the name on with the refusal, apart from the message text.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}

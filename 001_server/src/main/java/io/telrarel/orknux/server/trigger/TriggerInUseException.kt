package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A trigger a workflow node still names. */
class TriggerInUseException(val name: String) : RuntimeException("$name is on a workflow's graph, so it stays"), Refusal {
    /**
     * Hands the name on with the refusal, apart from the message text.
     */
    override val arguments: Map<String, Any?> get() = mapOf("name" to name)
}

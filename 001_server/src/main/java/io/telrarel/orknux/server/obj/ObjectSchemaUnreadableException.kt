package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.graphql.Refusal

/** A JSON Schema an object could not be made from; [reason] says why. */
class ObjectSchemaUnreadableException(val reason: String) : RuntimeException("The schema could not be read: $reason"), Refusal {
    /**
     * Carries the reason to the client.
     */
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

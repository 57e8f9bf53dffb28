package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.graphql.Refusal

/** A property an object cannot hold: a bad or repeated name, or a reference to no object of the workspace. */
class ObjectPropertyInvalidException(val property: String, val reason: String) :
    RuntimeException("$property cannot be a property: $reason"), Refusal {
    /**
     * Names the property and why it was refused, for the client.
     */
    override val arguments: Map<String, String> get() = mapOf("property" to property, "reason" to reason)
}

package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A name an action cannot have: blank, or longer than fits. */
class ActionNameInvalidException(val name: String) :
    RuntimeException("\"$name\" is not a name an action can have"), Refusal {
    /**
     * The refused name goes back exactly as it was given.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

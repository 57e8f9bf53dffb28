package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A function provided by a plugin cannot be imported. */
class ImportNotEditableException(val name: String) :
    RuntimeException("$name is provided by a plugin, so it cannot be imported. " +
        "Point an action at it instead."), Refusal {
    /**
     * Carries only the function's name, so the caller can say which plugin function was refused.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

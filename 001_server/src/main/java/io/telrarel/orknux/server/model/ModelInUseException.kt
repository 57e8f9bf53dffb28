package io.telrarel.orknux.server.model

import io.telrarel.orknux.server.graphql.Refusal

/** The model is still in use and cannot be removed; carries the names of its users. */
class ModelInUseException(val name: String, val users: List<String>) : RuntimeException(
    "$name is used by ${users.joinToString(", ")}, so it cannot be removed",
), Refusal {
    /**
     * Users are passed as a list, not the joined message text, so clients can render the names
     * themselves.
     */
    override val arguments: Map<String, Any>
        get() = mapOf("name" to name, "users" to users)
}

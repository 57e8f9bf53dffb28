package io.telrarel.orknux.server.revision

import io.telrarel.orknux.server.graphql.Refusal

/** Thrown when no revision has the id asked for. */
class ComponentRevisionNotFoundException(val id: Long) : RuntimeException("There is no revision $id"), Refusal {
    /**
     * The id goes out with the refusal, next to its message.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("id" to id)
}

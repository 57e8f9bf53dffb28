package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** No exposed port has the given id. */
class BoxPortNotFoundException(val id: Long) : RuntimeException("No exposed port with id $id"), Refusal {
    /**
     * The id is handed over as the refusal's argument, keyed "id".
     */
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}

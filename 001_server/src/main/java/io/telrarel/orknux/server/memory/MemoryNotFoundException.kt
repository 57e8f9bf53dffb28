package io.telrarel.orknux.server.memory

import io.telrarel.orknux.server.graphql.Refusal

/** No memory has this id. */
class MemoryNotFoundException(val id: Long) : RuntimeException("No memory with id $id"), Refusal {
    /**
     * The unknown id goes out with the refusal for the client.
     */
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.memory

import io.telrarel.orknux.server.graphql.Refusal

/** No memory catalog has this id. */
class MemoryCatalogNotFoundException(val id: Long) : RuntimeException("No memory catalog with id $id"), Refusal {
    /**
     * The unknown id goes out with the refusal for the client.
     */
    override val arguments = mapOf("id" to id)
}

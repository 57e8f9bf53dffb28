package io.telrarel.orknux.server.memory

import io.telrarel.orknux.server.graphql.Refusal

/** A workspace already holds a memory catalog of this name. */
class MemoryCatalogNameTakenException(val name: String) :
    RuntimeException("This workspace already has a memory catalog called $name"), Refusal {
    /**
     * The clashing name goes out with the refusal so the client can show it.
     */
    override val arguments = mapOf("name" to name)
}

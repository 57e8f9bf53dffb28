package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

/** No variable catalog has this id. */
class VariableCatalogNotFoundException(val id: Long) : RuntimeException("No variable catalog with id $id"), Refusal {
    /**
     * Only the id asked for can go with the refusal, since no catalog was found.
     */
    override val arguments = mapOf("id" to id)
}

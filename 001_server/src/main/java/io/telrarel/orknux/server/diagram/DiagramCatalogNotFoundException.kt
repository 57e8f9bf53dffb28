package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** No diagram catalog has the supplied id. */
class DiagramCatalogNotFoundException(
    val id: Long,
) : RuntimeException("No diagram catalog with id $id"), Refusal {
    /**
     * Gives the missing id, as a Long, under the key "id".
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

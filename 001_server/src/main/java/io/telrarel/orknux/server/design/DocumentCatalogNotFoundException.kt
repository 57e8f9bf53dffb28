package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** No document catalog has the supplied id. */
class DocumentCatalogNotFoundException(
    val id: Long,
) : RuntimeException("No document catalog with id $id"), Refusal {
    /**
     * The refused id, passed on as the refusal's only argument.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

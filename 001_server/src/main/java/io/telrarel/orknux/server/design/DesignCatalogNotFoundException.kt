package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** No catalog of the asked kind has the supplied id in the workspace. */
class DesignCatalogNotFoundException(
    val id: Long,
) : RuntimeException("No catalog with id $id"), Refusal {
    /**
     * The argument is the id that was asked for, not a catalog that was found.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

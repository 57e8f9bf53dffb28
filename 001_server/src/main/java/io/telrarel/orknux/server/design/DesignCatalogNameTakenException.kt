package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The workspace already holds a catalog of this kind with the supplied name. */
class DesignCatalogNameTakenException(
    val name: String,
) : RuntimeException("This workspace already has a catalog called $name"), Refusal {
    /**
     * The argument is the clashing name exactly as it was supplied.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

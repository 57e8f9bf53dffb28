package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** The workspace already holds a diagram catalog with the supplied name. */
class DiagramCatalogNameTakenException(
    val name: String,
) : RuntimeException("This workspace already has a diagram catalog called $name"), Refusal {
    /**
     * Gives the clashing name to the refusal under the key "name".
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

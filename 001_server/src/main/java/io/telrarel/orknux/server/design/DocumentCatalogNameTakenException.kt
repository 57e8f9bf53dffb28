package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The workspace already holds a document catalog with the supplied name. */
class DocumentCatalogNameTakenException(
    val name: String,
) : RuntimeException("This workspace already has a document catalog called $name"), Refusal {
    /**
     * The name the refusal carries as an argument, so a caller can show which catalog name
     * clashed.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

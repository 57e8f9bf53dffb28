package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The catalog still holds documents, so it cannot be deleted. */
class DocumentCatalogNotEmptyException(
    val name: String,
    val count: Long,
) : RuntimeException("$name holds $count documents; move or delete them before deleting it"), Refusal {
    /**
     * Both the catalog name and how many documents it still holds, so the refusal can say what
     * must be moved first.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("name" to name, "count" to count)
}

package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** The catalog still holds diagrams, so it cannot be deleted. */
class DiagramCatalogNotEmptyException(
    val name: String,
    val count: Long,
) : RuntimeException("$name holds $count diagrams; move or delete them before deleting it"), Refusal {
    /**
     * The count is a Long, so the map holds mixed types as Any?.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("name" to name, "count" to count)
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The catalog still holds members, so it cannot be removed. */
class DesignCatalogNotEmptyException(
    val name: String,
    val count: Int,
    val things: String,
) : RuntimeException("$name holds $count $things; move or delete them before removing it"), Refusal {
    /**
     * The argument map holds the name and count but not [things], so the message text alone names
     * the kind.
     */
    override val arguments: Map<String, Any?>
        get() = mapOf("name" to name, "count" to count)
}

package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** The workspace's default catalog cannot be removed. */
class DesignCatalogDefaultException(
    val name: String,
) : RuntimeException("$name is the default catalog and cannot be removed"), Refusal {
    /**
     * The name is the only argument the refusal passes on to its message.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

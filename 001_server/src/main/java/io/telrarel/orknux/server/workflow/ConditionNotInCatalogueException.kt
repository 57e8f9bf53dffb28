package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a condition is named that is not in this workspace's catalogue. */
class ConditionNotInCatalogueException(val id: Long) : RuntimeException(
    "Condition $id is not in this workspace's catalogue",
), Refusal {
    /**
     * The unknown condition id, kept as an argument so the refusal can name it.
     */
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.model

import io.telrarel.orknux.server.graphql.Refusal

/** A model registry entry addressed by id does not exist. */
class ModelNotFoundException(val id: Long) : RuntimeException("No model with id $id"), Refusal {
    /**
     * The id alone is exposed, letting clients say which entry was missing.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

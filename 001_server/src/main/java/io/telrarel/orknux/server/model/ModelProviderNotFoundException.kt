package io.telrarel.orknux.server.model

import io.telrarel.orknux.server.graphql.Refusal

/** A model provider addressed by id does not exist. */
class ModelProviderNotFoundException(val id: Long) : RuntimeException("No model provider with id $id"), Refusal {
    /**
     * Only the id is exposed, so clients can identify which provider lookup failed.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.graphql.Refusal

/** No object has the given [id]. */
class ObjectNotFoundException(val id: Long) : RuntimeException("No object with id $id"), Refusal {

    /**
     * The missing id is returned as an argument so the client can match the failure to its
     * request.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

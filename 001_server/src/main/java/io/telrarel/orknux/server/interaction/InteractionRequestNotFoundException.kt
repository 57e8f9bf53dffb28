/*
 * Refusal thrown when no request has the given id; it exposes that id as its argument.
 */
package io.telrarel.orknux.server.interaction

import io.telrarel.orknux.server.graphql.Refusal

class InteractionRequestNotFoundException(
    val id: Long
) : RuntimeException("No request with id $id"),
    Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

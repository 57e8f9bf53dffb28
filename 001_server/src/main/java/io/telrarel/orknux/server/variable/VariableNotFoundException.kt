/*
 * Refusal for an id that matches no variable; the message and the arguments both carry the id.
 */
package io.telrarel.orknux.server.variable

import io.telrarel.orknux.server.graphql.Refusal

class VariableNotFoundException(
    val id: Long,
) : RuntimeException("No variable with id $id"),
    Refusal {
    override val arguments = mapOf("id" to id)
}

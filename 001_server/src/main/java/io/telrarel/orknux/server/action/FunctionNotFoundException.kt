/*
 * Refusal for a function id that matches no function; the id is its only argument.
 */
package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

class FunctionNotFoundException(
    val id: Long,
) : RuntimeException("No function with id $id"),
    Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

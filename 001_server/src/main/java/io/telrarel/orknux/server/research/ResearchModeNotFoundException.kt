/*
 * Refuses a lookup of an unknown mode id, passing that id as its one argument.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchModeNotFoundException(
    val id: Long,
) : RuntimeException("No research mode with id $id"),
    Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

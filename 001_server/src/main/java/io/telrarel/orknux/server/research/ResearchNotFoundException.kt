package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A research named by an id no research carries.
 */
internal class ResearchNotFoundException(val id: Long) : RuntimeException("No research with id $id"), Refusal {
    /**
     * Carries the unmatched id as a named argument of the refusal.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A status id that names no status. */
class IssueStatusNotFoundException(
    val id: Long,
) : RuntimeException("No issue status with id $id"),
    Refusal {
    /**
     * Carries the id that matched no status.
     */
    override val arguments = mapOf("id" to id)
}

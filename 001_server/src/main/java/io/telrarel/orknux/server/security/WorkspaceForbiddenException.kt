package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.graphql.Refusal

/** The caller may not see the workspace; told like a missing one, so it is not revealed. */
class WorkspaceForbiddenException(val id: Long) :
    RuntimeException("No workspace with id $id"),
    Refusal {
    /**
     * Only the id asked for, which the caller already knows.
     */
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A type id that names no type of the workspace. */
class IssueTypeNotFoundException(val id: Long) : RuntimeException("No issue type with id $id"), Refusal {
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** An issue id that names no issue. */
class IssueNotFoundException(val id: Long) : RuntimeException("No issue with id $id"), Refusal {
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A comment id that names no comment. */
class IssueCommentNotFoundException(val id: Long) : RuntimeException("No issue comment with id $id"), Refusal {
    override val arguments = mapOf("id" to id)
}

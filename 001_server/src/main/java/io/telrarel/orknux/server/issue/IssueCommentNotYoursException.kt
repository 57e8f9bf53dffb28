package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A comment is changed or removed only by its author. */
class IssueCommentNotYoursException(val id: Long) : RuntimeException("Comment $id is someone else's; only its author can change it"), Refusal {
    override val arguments = mapOf("id" to id)
}

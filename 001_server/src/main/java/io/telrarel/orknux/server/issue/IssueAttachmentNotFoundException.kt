package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** An attachment id that names no attachment the caller may read. */
class IssueAttachmentNotFoundException(val id: Long) : RuntimeException("No issue attachment with id $id"), Refusal {
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** An attachment is removed only by whoever attached it. */
class IssueAttachmentNotYoursException(val id: Long) : RuntimeException("Attachment $id is someone else's; only whoever attached it can remove it"), Refusal {
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A comment with no text. */
class IssueCommentEmptyException : RuntimeException("A comment needs some text"), Refusal {
    override val arguments = emptyMap<String, Any>()
}

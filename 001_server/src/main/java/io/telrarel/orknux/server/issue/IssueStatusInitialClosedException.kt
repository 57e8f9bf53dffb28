package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** The status a fresh issue starts on cannot also count as closed. */
class IssueStatusInitialClosedException(
    val label: String,
) : RuntimeException("$label is where a new issue starts, so it cannot count as closed"),
    Refusal {
    /**
     * Only the label is passed on, the same name the message starts with.
     */
    override val arguments = mapOf("label" to label)
}

package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** Deleting the status a fresh issue starts on would leave every new issue nowhere to land. */
class IssueStatusInitialException(
    val label: String,
) : RuntimeException("$label is where a new issue starts, so it cannot be removed"),
    Refusal {
    /**
     * Carries the label of the status that new issues start on.
     */
    override val arguments = mapOf("label" to label)
}

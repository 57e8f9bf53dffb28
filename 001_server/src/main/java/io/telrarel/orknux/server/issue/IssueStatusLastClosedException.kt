package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A workspace needs at least one status that counts as closed; this refuses taking away the
 * last one.
 */
class IssueStatusLastClosedException(
    val label: String,
) : RuntimeException("$label is the only status that counts as closed, and a workspace needs one"),
    Refusal {
    /**
     * The label names the only remaining status that counts as closed.
     */
    override val arguments = mapOf("label" to label)
}

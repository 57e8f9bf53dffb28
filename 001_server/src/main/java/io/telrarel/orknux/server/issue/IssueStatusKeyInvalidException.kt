package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** A status got a key that is not capital letters, digits and underscores, 32 at most. */
class IssueStatusKeyInvalidException(
    val key: String,
) : RuntimeException(
    "An issue status key is capital letters, digits and underscores, 32 at most, like WONTFIX",
),
    Refusal {
    /**
     * Carries the rejected key exactly as sent, before any case change.
     */
    override val arguments = mapOf("key" to key)
}

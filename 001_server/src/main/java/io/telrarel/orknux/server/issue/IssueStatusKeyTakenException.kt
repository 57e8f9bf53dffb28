package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** Two statuses sharing a key would have two columns answering to one value. */
class IssueStatusKeyTakenException(
    val key: String,
) : RuntimeException("This workspace already has an issue status $key"),
    Refusal {
    /**
     * Carries the key that collided with one the workspace already has.
     */
    override val arguments = mapOf("key" to key)
}

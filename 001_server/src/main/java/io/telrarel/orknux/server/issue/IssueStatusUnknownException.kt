package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/**
 * An issue was put on a status this workspace does not have. The answer names the statuses it
 * does have.
 */
class IssueStatusUnknownException(
    val key: String,
    val known: List<String>,
) : RuntimeException("There is no issue status called $key in this workspace; it has: ${known.joinToString(", ")}"),
    Refusal {
    /**
     * The known keys are passed on in the order the caller gave them, the same list the message
     * joins.
     */
    override val arguments = mapOf("key" to key, "known" to known)
}

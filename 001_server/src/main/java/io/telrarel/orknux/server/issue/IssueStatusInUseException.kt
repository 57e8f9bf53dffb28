package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A status still has issues on it, so it cannot be removed until those issues are moved to
 * another status.
 */
class IssueStatusInUseException(
    val label: String,
    val issues: Long,
) : RuntimeException(
    "$label is on ${if (issues == 1L) "1 issue" else "$issues issues"}, so it cannot be " +
        "removed. Move those issues to another status, then remove it.",
),
    Refusal {
    /**
     * The count stays a Long. Only exactly 1 reads as "1 issue"; 0 would read "0 issues".
     */
    override val arguments = mapOf("label" to label, "issues" to issues)
}

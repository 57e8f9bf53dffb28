package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** An assignee id given without its kind. */
class IssueAssigneeKindMissingException : RuntimeException("An assignee needs its kind: USER, AGENT or MODEL"), Refusal {
    /**
     * Carries no arguments; the message alone explains the refusal.
     */
    override val arguments = emptyMap<String, Any>()
}

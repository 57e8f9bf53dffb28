package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

/** An assignee or observer that names nobody in the workspace. */
class IssueAssigneeInvalidException(val kind: AssigneeKind, val id: String) : RuntimeException("There is no ${kind.name.lowercase()} $id in this workspace"), Refusal {
    /**
     * The kind goes out by name, e.g. "AGENT", with the id as given.
     */
    override val arguments = mapOf("kind" to kind.name, "id" to id)
}

package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

/** A Jira shape names a connection that is not one of this workspace's Jira connections. */
class DiagramJiraConnectionUnfitException(val name: String) :
    RuntimeException("$name is not one of this workspace's Jira connections, which is what a diagram's Jira shapes read through"),
    Refusal {
    /**
     * Gives the refusal's message the offending connection name as an argument.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

/*
 * Refuses a workflow id with no match in the workspace, handing that id back as argument.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchModeWorkflowNotFoundException(
    val id: Long,
) : RuntimeException("No workflow with id $id in this workspace"),
    Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

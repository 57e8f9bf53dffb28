/*
 * Refuses running a mode whose workflow is unset or absent from this workspace, naming the mode as
 * argument.
 */
package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.graphql.Refusal

class ResearchModeWorkflowMissingException(
    val mode: String,
) : RuntimeException("The research mode $mode has no workflow in this workspace to run"),
    Refusal {
    override val arguments: Map<String, String> get() = mapOf("mode" to mode)
}

package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a Workflow node names a workflow this workspace does not own. */
class CalledWorkflowNotInWorkspaceException(val id: Long) : RuntimeException(
    "Workflow $id is not one of this workspace's, so a Workflow node cannot run it",
), Refusal {
    /**
     * The refused workflow id, kept as an argument so the refusal can name it.
     */
    override val arguments = mapOf("id" to id)
}

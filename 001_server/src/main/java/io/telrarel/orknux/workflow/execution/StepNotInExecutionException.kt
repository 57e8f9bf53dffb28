package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A resume point names a node the earlier run did not have. */
class StepNotInExecutionException(val executionId: Long, val nodeKey: String) : RuntimeException("Run #$executionId has no step $nodeKey"), Refusal {
    /**
     * The run's id and the missing node's key, under these names, are the refusal's arguments.
     */
    override val arguments: Map<String, Any?> get() = mapOf("executionId" to executionId, "nodeKey" to nodeKey)
}

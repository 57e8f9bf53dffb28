package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A resume point names a step that gave no output and none was handed in. */
class StepNeverRanException(val executionId: Long, val nodeKey: String) : RuntimeException("Step $nodeKey of run #$executionId never ran, so there is no output to carry on from"), Refusal {
    /**
     * A new map on each read, keyed executionId and nodeKey, gives the refusal its arguments.
     */
    override val arguments: Map<String, Any?> get() = mapOf("executionId" to executionId, "nodeKey" to nodeKey)
}

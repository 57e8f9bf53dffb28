package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run id that matches nothing. */
class ExecutionNotFoundException(val id: Long) : RuntimeException("No run with id $id"), Refusal {
    /**
     * The run id the refusal reports, under the key "id".
     */
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}

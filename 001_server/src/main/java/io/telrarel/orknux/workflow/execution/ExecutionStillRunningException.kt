package io.telrarel.orknux.workflow.execution

import io.telrarel.orknux.server.graphql.Refusal

/** A run cannot be carried on while it is still running. */
class ExecutionStillRunningException(val id: Long) : RuntimeException("Run #$id is still running; stop it or wait before carrying it on"), Refusal {
    /**
     * The run id the refusal reports, under the key "id".
     */
    override val arguments: Map<String, Any?> get() = mapOf("id" to id)
}

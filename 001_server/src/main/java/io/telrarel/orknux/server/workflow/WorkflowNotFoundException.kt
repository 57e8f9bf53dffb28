/*
 * Reports that no workflow assignment has the given id, both in the message and as the refusal
 * argument.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

class WorkflowNotFoundException(val id: Long) : RuntimeException("No workflow assignment with id $id"), Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

/*
 * Raised when no diagram has the given id, which both its message and its arguments carry.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

class DiagramNotFoundException(val id: Long) :
        RuntimeException("No diagram with id $id"), Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

/*
 * Refuses an agent's change to a read-only diagram, naming the diagram in both the message and the
 * arguments.
 */
package io.telrarel.orknux.server.diagram

import io.telrarel.orknux.server.graphql.Refusal

class DiagramReadOnlyException(val name: String) :
        RuntimeException("Diagram $name is read only for agents; a person can change that in its Agents setting"), Refusal {
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

/*
 * An unchecked error refusing a trigger id outside the workspace's catalogue, exposing that id
 * under key id.
 */
package io.telrarel.orknux.server.workflow

import io.telrarel.orknux.server.graphql.Refusal

class TriggerNotInCatalogueException(val id: Long) :
    RuntimeException("Trigger $id is not in this workspace's catalogue"), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

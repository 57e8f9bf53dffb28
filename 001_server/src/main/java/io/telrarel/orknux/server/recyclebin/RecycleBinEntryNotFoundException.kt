/*
 * Signals a missing recycle bin entry, exposing its id as the refusal's only argument.
 */
package io.telrarel.orknux.server.recyclebin

import io.telrarel.orknux.server.graphql.Refusal

class RecycleBinEntryNotFoundException(val id: Long) : RuntimeException("No recycle bin entry with id $id"), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

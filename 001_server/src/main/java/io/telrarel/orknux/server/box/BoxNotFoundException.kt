/*
 * Signals that no box has the given id, as a Refusal carrying that id.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** No box has this id. */
class BoxNotFoundException(
    val id: String,
) : RuntimeException("There is no box $id"),
    Refusal {
    /**
     * Exposes the missing id under the key id.
     */
    override val arguments: Map<String, String>
        get() = mapOf("id" to id)
}

/*
 * Signals that a box name is already in use, as a Refusal carrying that name.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A box already bears this name. */
class BoxNameTakenException(
    val name: String,
) : RuntimeException("A box named \"$name\" already exists"),
    Refusal {
    /**
     * Exposes the clashing name under the key name.
     */
    override val arguments: Map<String, String>
        get() = mapOf("name" to name)
}

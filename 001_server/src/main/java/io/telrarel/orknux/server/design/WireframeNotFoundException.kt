/*
 * Refuses a lookup of an absent wireframe, passing its id as argument.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class WireframeNotFoundException(val id: Long) : RuntimeException("No wireframe with id $id"), Refusal {
    override val arguments get() = mapOf("id" to id)
}

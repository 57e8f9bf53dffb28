/*
 * A Refusal for a missing link id, exposing that id as the "id" argument.
 */
package io.telrarel.orknux.server.issue

import io.telrarel.orknux.server.graphql.Refusal

class IssueLinkNotFoundException(val id: Long) : RuntimeException("No link with id $id"), Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

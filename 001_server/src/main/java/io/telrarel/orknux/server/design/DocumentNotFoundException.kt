/*
 * Signals a missing document and exposes its id as the refusal arguments.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

class DocumentNotFoundException(val id: Long) : RuntimeException("No document with id $id"), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

/*
 * Refuses a lookup of a missing attachment, carrying the id in the message and as an argument.
 */
package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

class AttachmentNotFoundException(val id: Long) : RuntimeException("No attachment with id $id"), Refusal {
    override val arguments: Map<String, Long>
        get() = mapOf("id" to id)
}

/*
 * Thrown when no chat has the given id, carrying that id under the key "id" in its refusal
 * arguments.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

class ChatSessionNotFoundException(val id: Long) :
    RuntimeException("No chat with id $id"),
    Refusal {
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

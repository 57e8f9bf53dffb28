/*
 * Refusal carrying what the LLM session says, as both its message and its only argument.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

class ChatLlmSessionUnusableException(
    val says: String,
) : RuntimeException(says), Refusal {
    override val arguments: Map<String, String> get() = mapOf("says" to says)
}

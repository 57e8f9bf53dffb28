package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The model a chat chose cannot be used for it. [reason] says why.
 */
class ChatModelUnusableException(val reason: String) : RuntimeException(reason), Refusal {
    // The reason travels with the refusal as its only argument.
    override val arguments: Map<String, String> get() = mapOf("reason" to reason)
}

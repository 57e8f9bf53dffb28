package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The chat's agent cannot be used; [says] tells why.
 */
class ChatAgentUnusableException(val says: String) : RuntimeException(says), Refusal {
    /**
     * Gives the reason under "says", the key the refusal's message arguments are filled from.
     */
    override val arguments: Map<String, String>
        get() = mapOf("says" to says)
}

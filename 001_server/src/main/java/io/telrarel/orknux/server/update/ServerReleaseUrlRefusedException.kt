package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/**
 * The URL given for a server release cannot be used; [why] says why.
 */
class ServerReleaseUrlRefusedException(
    val why: String,
) : RuntimeException("That URL cannot be used: $why."),
    Refusal {
    /**
     * The free-text reason is passed through unchanged, so the message and the "why" argument
     * always agree.
     */
    override val arguments: Map<String, String> get() = mapOf("why" to why)
}

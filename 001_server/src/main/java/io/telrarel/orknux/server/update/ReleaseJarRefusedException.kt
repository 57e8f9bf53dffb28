package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** Raised when a release jar cannot be used, with the reason why. */
class ReleaseJarRefusedException(val why: String) :
    RuntimeException("This jar cannot be used: $why."), Refusal {
    /**
     * Supplies the reason under the key "why", the same text put in the message.
     */
    override val arguments: Map<String, String>
        get() = mapOf("why" to why)
}

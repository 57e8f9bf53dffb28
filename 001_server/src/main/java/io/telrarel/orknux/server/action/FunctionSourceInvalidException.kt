package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.graphql.Refusal

/** A function's source was refused; [reason] says why. */
class FunctionSourceInvalidException(val reason: String) : RuntimeException(reason), Refusal {

    /**
     * Hands the reason on as the refusal's "reason" argument, the same text the exception carries
     * as its message.
     */
    override val arguments: Map<String, String>
        get() = mapOf("reason" to reason)
}

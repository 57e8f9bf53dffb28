package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.graphql.Refusal

/** A connection trigger watching nothing. */
class TriggerConnectionRequiredException : RuntimeException("A connection trigger watches at least one connection"), Refusal {
    /**
     * No arguments: the message names nothing the caller sent.
     */
    override val arguments: Map<String, Any?> get() = emptyMap()
}

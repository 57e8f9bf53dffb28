package io.telrarel.orknux.server.interaction

import io.telrarel.orknux.server.graphql.Refusal

/** Asked to answer a request that has already been answered. */
class InteractionAlreadyAnsweredException(val id: Long) :
    RuntimeException("Request $id has already been answered"), Refusal {
    /**
     * Exposes the id to the error so a client can tell which request was refused.
     */
    override val arguments = mapOf("id" to id)
}

package io.telrarel.orknux.server.client

import io.telrarel.orknux.server.graphql.Refusal

/** No client of yours has that id. */
class ClientNotFoundException(val id: Long) :
    RuntimeException("No client $id of yours is connected."),
    Refusal {
    /**
     * Exposes the id to the refusal so it can be reported with the error.
     */
    override val arguments = mapOf("id" to id)
}

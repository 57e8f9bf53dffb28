package io.telrarel.orknux.server.integration

import io.telrarel.orknux.server.graphql.Refusal

/** The id does not name a connection. */
class ConnectionNotFoundException(val id: Long) :
    RuntimeException("No connection with id $id"), Refusal {
    /**
     * Only the id is exposed as an error argument.
     */
    override val arguments: Map<String, Long> get() = mapOf("id" to id)
}

package io.telrarel.orknux.server.integration

import io.telrarel.orknux.server.graphql.Refusal

/** The connection is not a Slack connection, so there is no socket to reconnect. */
class ConnectionNotSlackException(val id: Long, val name: String) :
    RuntimeException("Connection $name is not a Slack connection, and has no socket to reconnect"), Refusal {
    /**
     * Only the name is exposed as an error argument, though the id is kept on the exception.
     */
    override val arguments: Map<String, String> get() = mapOf("name" to name)
}

package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** The port's box session is no longer running, so the port cannot be opened. */
class BoxPortSessionClosedException(val port: Int) :
    RuntimeException("Port $port cannot be opened: its box session is not running any more"), Refusal {
    /**
     * The refused port number is passed on as the argument "port".
     */
    override val arguments: Map<String, Any?> get() = mapOf("port" to port)
}

package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A port could not be opened; [why] gives the reason. */
class BoxPortUnreachableException(val port: Int, val why: String) :
    RuntimeException("Port $port could not be opened: $why"), Refusal {
    /**
     * Both the port and the reason text are passed on, keyed "port" and "why".
     */
    override val arguments: Map<String, Any?> get() = mapOf("port" to port, "why" to why)
}

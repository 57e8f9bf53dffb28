/*
 * Refuses a mail-server port outside 1 to 65535; the resolver turns it into a bad-request GraphQL
 * error.
 */
package io.telrarel.orknux.server.mail

import io.telrarel.orknux.server.graphql.Refusal

/** A port number out of range. */
class InstallationMailPortInvalidException(val port: Int) :
    RuntimeException(
        "$port is not a port; give one from 1 to 65535, or leave it empty for the usual one."
    ), Refusal {
    /**
     * The rejected port as text under "port"; for example 70000 gives "70000".
     */
    override val arguments: Map<String, String> get() = mapOf("port" to port.toString())
}

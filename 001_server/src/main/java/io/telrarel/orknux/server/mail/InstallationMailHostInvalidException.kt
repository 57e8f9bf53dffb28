package io.telrarel.orknux.server.mail

import io.telrarel.orknux.server.graphql.Refusal

/** What was typed as the mail server's host is not one. */
class InstallationMailHostInvalidException(val host: String) :
    RuntimeException("\"$host\" is not a mail server's host name."), Refusal {
    /**
     * The host is passed as an argument so the error can quote exactly what was typed.
     */
    override val arguments: Map<String, String> get() = mapOf("host" to host)
}

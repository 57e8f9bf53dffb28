package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailSecurity

/** The mail-server form an administrator saves. */
data class InstallationMailInput(
    val host: String,
    /** A port, or null for the usual one of the chosen [MailSecurity]. */
    val port: Int? = null,
    val username: String? = null,
    /** A secret for signing in to the mail server. */
    val password: String? = null,
    /** The address every mail from this installation appears to come from. */
    val from: String,
    /** How the connection is secured; STARTTLS unless another is chosen. */
    val security: MailSecurity = MailSecurity.STARTTLS,
)

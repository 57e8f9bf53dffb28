package io.telrarel.orknux.connector.connection

/** How the connection to a mail server is secured. */
enum class MailSecurity {
    /** Plain SMTP, for a mail server on the same machine or network. */
    NONE,

    /** Plain at first, then upgraded to TLS before anything is sent. */
    STARTTLS,

    /** TLS from the first byte (SMTPS). */
    SSL,
}

/** The port a mail server usually listens on for [security]: 25, 587 or 465. */
fun getDefaultPort(security: MailSecurity): Int = when (security) {
    // Port 25 is plain SMTP, 587 is submission upgraded with STARTTLS, and 465 is TLS from the
    // start.
    MailSecurity.NONE -> 25
    MailSecurity.STARTTLS -> 587
    MailSecurity.SSL -> 465
}

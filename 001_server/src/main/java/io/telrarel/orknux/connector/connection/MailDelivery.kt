package io.telrarel.orknux.connector.connection

/**
 * What became of a mail handed to a mail server. A failure is an answer rather than an exception,
 * so the caller can show its reason.
 */
sealed interface MailDelivery {
    /** The mail server took it. */
    data object Sent : MailDelivery

    /** It could not be sent at all: no mail server is set, or none could be reached. */
    data class NotPossible(val reason: String) : MailDelivery

    /** The mail server was reached and would not take it. */
    data class Refused(val reason: String) : MailDelivery
}

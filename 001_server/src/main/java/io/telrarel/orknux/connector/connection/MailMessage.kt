package io.telrarel.orknux.connector.connection

/** A plain-text mail to send: who it goes [to], its [subject] and its [body]. */
data class MailMessage(
    val to: List<String>,
    val subject: String,
    val body: String,
)

package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailDelivery
import io.telrarel.orknux.connector.connection.MailMessage
import io.telrarel.orknux.connector.connection.MailSecurity
import io.telrarel.orknux.connector.connection.getDefaultPort
import io.telrarel.orknux.connector.proxy.OutboundTrust
import jakarta.mail.SendFailedException
import org.springframework.mail.MailAuthenticationException
import org.springframework.mail.MailException
import org.springframework.mail.MailSendException
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.stereotype.Service

/**
 * How the installation sends mail: through the mail server an administrator stored from the
 * console, else through the one the environment names under `orknux.mail`. The sender is built
 * for each mail from what is in force then, so a changed server needs no restart.
 */
@Service
class InstallationMail internal constructor(
    private val settings: InstallationMailSettings,
    private val configured: InstallationMailProperties,
    private val trust: OutboundTrust,
) {

    /** The environment's mail server, or null unless it names at least a host and a from address. */
    internal fun environment(): InstallationMailProperties? =
        configured.takeIf { it.host.isNotBlank() && it.from.isNotBlank() }

    /** Sends [message]; a mail that does not go out is answered with why, not thrown. */
    fun send(message: MailMessage): MailDelivery {
        // With nothing stored, and no host or from address in the environment, no connection is
        // tried.
        val server = inForce()
            ?: return MailDelivery.NotPossible("No mail server is set: set one in Admin Settings -> Mail, or orknux.mail in the environment.")
        return try {
            // A new sender is built for every mail, so a server stored between two mails applies
            // to the second.
            server.sender(trust).send(SimpleMailMessage().apply {
                from = server.from
                setTo(*message.to.toTypedArray())
                subject = message.subject
                text = message.body
            })
            MailDelivery.Sent
        } catch (refused: MailAuthenticationException) {
            MailDelivery.Refused(reasonOf(refused))
        } catch (failed: MailSendException) {
            // A server that answered and turned the mail away refused it; anything else (no
            // connection, no TLS) means it could not be sent at all.
            val answered = failed.failedMessages.values.any { it is SendFailedException }
            if (answered) MailDelivery.Refused(reasonOf(failed)) else MailDelivery.NotPossible(reasonOf(failed))
        } catch (failed: MailException) {
            MailDelivery.NotPossible(reasonOf(failed))
        }
    }

    /** The stored server when there is one, else the environment's. */
    private fun inForce(): Server? =
        settings.stored()?.let { Server(it.host, it.port, it.username, it.password, it.from, it.security) }
            ?: environment()?.let {
                // Environment values are trimmed, and a blank username or password becomes null. A
                // blank username therefore turns SMTP authentication off. Stored values are used
                // as they are.
                Server(
                    it.host.trim(), it.port, it.username.trim().ifEmpty { null }, it.password.ifEmpty { null },
                    it.from.trim(), it.security,
                )
            }

    /**
     * When the deepest cause has no message, the exception's class name is used, so the reason is
     * never empty.
     */
    private fun reasonOf(failure: MailException): String =
        failure.mostSpecificCause.message?.trim()?.ifEmpty { null } ?: failure.javaClass.simpleName

    /** One mail server as it is in force for one mail. */
    private class Server(
        val host: String,
        val port: Int?,
        val username: String?,
        val password: String?,
        val from: String,
        val security: MailSecurity,
    ) {
        /** A sender for this server, trusting what every outbound client trusts. */
        fun sender(trust: OutboundTrust) = JavaMailSenderImpl().also { sender ->
            sender.host = host
            // With no port given, the default port for the chosen security mode is used.
            sender.port = port ?: getDefaultPort(security)
            sender.username = username
            sender.password = password
            sender.javaMailProperties.apply {
                // SMTP authentication is used only when there is a username.
                put("mail.smtp.auth", (username != null).toString())
                // Connecting, reading and writing each wait at most 15 seconds, so an unreachable
                // server fails instead of holding the caller.
                put("mail.smtp.connectiontimeout", WAIT_MILLIS)
                put("mail.smtp.timeout", WAIT_MILLIS)
                put("mail.smtp.writetimeout", WAIT_MILLIS)
                when (security) {
                    MailSecurity.NONE -> Unit
                    MailSecurity.STARTTLS -> {
                        put("mail.smtp.starttls.enable", "true")
                        // Required: a server that does not offer STARTTLS fails rather than
                        // receiving the mail in plain text.
                        put("mail.smtp.starttls.required", "true")
                        put("mail.smtp.ssl.socketFactory", trust.sslContext().socketFactory)
                    }
                    MailSecurity.SSL -> {
                        // SSL speaks TLS from the first byte, while STARTTLS upgrades a connection
                        // that began in plain text.
                        put("mail.smtp.ssl.enable", "true")
                        put("mail.smtp.ssl.socketFactory", trust.sslContext().socketFactory)
                    }
                }
            }
        }
    }

    private companion object {
        /** How long connecting, reading or writing to a mail server may take, in milliseconds. */
        const val WAIT_MILLIS = "15000"
    }
}

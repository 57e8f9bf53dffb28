package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailSecurity
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Outbound-mail settings for the whole installation, bound from the configuration under `orknux.mail`.
 * Every field has a default, so leaving them unset yields an empty host.
 */
@ConfigurationProperties(prefix = "orknux.mail")
internal data class InstallationMailProperties(
  val host: String = "",
  val port: Int? = null,
  val username: String = "",
  val password: String = "",
  val from: String = "",
  val security: MailSecurity = MailSecurity.STARTTLS,
)

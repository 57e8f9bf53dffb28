package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailSecurity

/**
 * The outbound-mail settings in force, for the console. The password itself is not part of this view;
 * [passwordSet] is all that is revealed of it.
 *
 * [source] tells where the settings come from; the remaining fields may be null when nothing is set.
 */
internal data class InstallationMailView(
  val source: InstallationMailSource,
  val host: String? = null,
  val port: Int? = null,
  val username: String? = null,
  val from: String? = null,
  val security: MailSecurity? = null,
  val passwordSet: Boolean = false,
  val updatedBy: String? = null,
  val updatedAt: String? = null,
)

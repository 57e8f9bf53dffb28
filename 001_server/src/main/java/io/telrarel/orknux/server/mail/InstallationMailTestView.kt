package io.telrarel.orknux.server.mail

/**
 * The answer to a test send: whether it was [sent], the address it went [to], and a [message] for whoever asked.
 */
data class InstallationMailTestView(
  val sent: Boolean,
  val to: String,
  val message: String,
)

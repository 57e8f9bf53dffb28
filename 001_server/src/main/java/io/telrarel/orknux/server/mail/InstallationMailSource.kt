package io.telrarel.orknux.server.mail

/**
 * Where the settings that are actually in force come from.
 */
internal enum class InstallationMailSource {
  /** Stored from the console; in force. */
  STORED,

  /** No console settings yet, so the environment's answer is in use. */
  ENVIRONMENT,

  /** Neither is configured and no mail is sent. */
  NONE,
}

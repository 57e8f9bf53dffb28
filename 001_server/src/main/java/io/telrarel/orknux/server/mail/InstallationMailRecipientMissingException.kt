package io.telrarel.orknux.server.mail

/**
 * Thrown when a test mail is requested but no address was given and the signed-in account has none to
 * default to.
 */
internal class InstallationMailRecipientMissingException :
  RuntimeException("Say where the test mail goes; your account has no address to send it to.")

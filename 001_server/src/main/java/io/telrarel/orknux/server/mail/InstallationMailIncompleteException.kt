package io.telrarel.orknux.server.mail

/** A mail server needs a host, and a from address to send mail as; without one there is nothing to save. */
class InstallationMailIncompleteException : RuntimeException("A mail server needs a host and a from address.")

package io.telrarel.orknux.connector.proxy

/** What was given as a trusted certificate is not one PEM-encoded X.509 certificate. */
class CertificateInvalidException(val reason: String) : RuntimeException("That is not a certificate: $reason")

package io.telrarel.orknux.connector.proxy

/** No trusted certificate has this id. */
class TrustedCertificateNotFoundException(val id: Long) : RuntimeException("No trusted certificate with id $id")

package io.telrarel.orknux.connector.security

/** A credential was given both as a value and as a variable to read it from; one has to go. */
class SecretCredentialAmbiguousException :
    RuntimeException("Give the credential either as a value or as a secret variable, not both.")

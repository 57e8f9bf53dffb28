package io.telrarel.orknux.connector.security

/** A credential may only be read from a variable of the secret kind, which is kept hidden. */
class SecretVariableNotSecretException(val variableId: Long, val name: String) :
    RuntimeException("The variable $name is not a secret; keep a credential in a secret variable.")

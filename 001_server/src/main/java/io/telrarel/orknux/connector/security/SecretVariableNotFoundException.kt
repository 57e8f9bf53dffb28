package io.telrarel.orknux.connector.security

/** The variable a credential is to be read from does not exist, or the workspace cannot use it. */
class SecretVariableNotFoundException(val variableId: Long) :
    RuntimeException("There is no variable $variableId this workspace can use.")

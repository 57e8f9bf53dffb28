package io.telrarel.orknux.connector.connection

/** Another connection already has this name. */
class ConnectionNameTakenException(val name: String) :
    RuntimeException("There is already a connection called \"$name\".")

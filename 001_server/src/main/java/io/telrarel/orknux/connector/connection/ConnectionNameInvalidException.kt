package io.telrarel.orknux.connector.connection

/** A connection needs a name of 1 to 255 characters. */
class ConnectionNameInvalidException(val name: String) :
    RuntimeException("\"$name\" is not a name for a connection: give one of 1 to 255 characters.")

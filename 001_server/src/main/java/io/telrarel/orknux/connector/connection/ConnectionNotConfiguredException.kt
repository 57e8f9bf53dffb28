package io.telrarel.orknux.connector.connection

/** The connection lacks what the call needs, such as its address or its secret. */
class ConnectionNotConfiguredException(val name: String, val lacking: String) :
    RuntimeException("Connection $name has no $lacking.")

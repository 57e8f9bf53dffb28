package io.telrarel.orknux.connector.connection

/** A connection's address must be an http or https address with a host. */
class ConnectionUrlInvalidException(val url: String) :
    RuntimeException("\"$url\" is not an address a connection can reach: give an http or https address with a host.")

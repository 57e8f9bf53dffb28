package io.telrarel.orknux.connector.connection

/** No connection has this id. */
class ConnectionNotFoundException(val id: Long) :
    RuntimeException("No connection with id $id")

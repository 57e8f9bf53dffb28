package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.CheckOutcome

/** Outcome of checking a connection draft, with its message. */
data class ConnectionDraftCheck(
    val status: CheckOutcome,
    val message: String
)

package io.telrarel.orknux.connector.connection

/** What a connection's check came to, with what it said for the person reading it. */
data class CheckResult(
    val outcome: CheckOutcome,
    val message: String,
)

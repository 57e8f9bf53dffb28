package io.telrarel.orknux.connector.connection

/** Whether a connection's check reached its service. */
enum class CheckOutcome {
    /**
     * The probe gives CONNECTED for any HTTP status below 400.
     */
    CONNECTED,
    FAILED,
}

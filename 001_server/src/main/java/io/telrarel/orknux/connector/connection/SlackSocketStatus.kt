package io.telrarel.orknux.connector.connection

/** Where a Slack connection's Socket Mode link stands. */
enum class SlackSocketStatus {
    OFF,
    /**
     * Set while a link is being opened, and after Slack closes one, until the next look.
     */
    CONNECTING,
    CONNECTED,
    FAILED,
}

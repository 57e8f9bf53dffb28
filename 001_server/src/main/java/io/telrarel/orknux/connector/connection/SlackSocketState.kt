package io.telrarel.orknux.connector.connection

import java.time.Instant

/**
 * A Slack connection's Socket Mode link as last seen: since when it is up, its last event and
 * failure, and how many links Slack counts for the app ([sharedWithOthers] when more than this one).
 */
data class SlackSocketState(
    val status: SlackSocketStatus,
    val connectedSince: Instant? = null,
    val lastEventAt: Instant? = null,
    val lastFailure: String? = null,
    val lastFailureAt: Instant? = null,
    val appConnections: Int? = null,
    val sharedWithOthers: Boolean = false,
)

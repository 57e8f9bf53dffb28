/*
 * Turns a SlackSocketState snapshot into a display record. Each instant becomes a UTC ISO offset
 * string, while the status, failure text, connection count and sharing flag are copied unchanged.
 */
package io.telrarel.orknux.server.integration

import io.telrarel.orknux.connector.connection.SlackSocketState
import io.telrarel.orknux.connector.connection.SlackSocketStatus
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The Slack socket connection state for display, with its instants written as ISO offset
 * date-times in UTC.
 */
data class SlackSocketView(
    val status: SlackSocketStatus,
    val connectedSince: String?,
    val lastEventAt: String?,
    val lastFailure: String?,
    val lastFailureAt: String?,
    val appConnections: Int?,
    val sharedWithOthers: Boolean,
) {
    companion object {
        /**
         * An absent instant stays null instead of being formatted, so the view never shows a
         * placeholder time.
         */
        fun of(state: SlackSocketState): SlackSocketView {
            return SlackSocketView(
                status = state.status,
                connectedSince = state.connectedSince?.let { written(it) },
                lastEventAt = state.lastEventAt?.let { written(it) },
                lastFailure = state.lastFailure,
                lastFailureAt = state.lastFailureAt?.let { written(it) },
                appConnections = state.appConnections,
                sharedWithOthers = state.sharedWithOthers,
            )
        }

        /**
         * Fixing the offset to UTC makes each string end in Z, whatever the server's default time
         * zone is.
         */
        private fun written(at: Instant): String =
            at.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}

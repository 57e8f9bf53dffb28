package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.SessionDto
import tools.jackson.databind.ObjectMapper

/**
 * A box session, as someone looking at an agent sees it.
 *
 * What the box reports, together with the Orknux session and agent it
 * belongs to, where known.
 *
 * @property id the box's name for the session.
 * @property image what the session was built from, as orkbox reports it,
 *   untouched.
 * @property labels the session's labels, as JSON text.
 * @property orknuxSessionId the chat that made this sandbox, where known.
 * @property orknuxSessionUrl where that chat is.
 * @property agentName who it was for.
 */
data class BoxRemoteSessionView(
    val id: String,
    val status: String,
    val runtime: String?,
    val image: String?,
    val labels: String,
    val createdAt: String,
    val lastActivityAt: String,
    val expiresAt: String?,
    val runningExecutions: Int,
    val totalExecutions: Int,
    val orknuxSessionId: Long? = null,
    val orknuxSessionUrl: String? = null,
    val agentName: String? = null,
    /**
     * Whether [status] means the session is still there, derived from
     * [OPEN_STATUSES].
     */
    val active: Boolean = status in OPEN_STATUSES,
) {
    /**
     * Both builders leave [BoxRemoteSessionView.active] to its default, so it always follows the
     * status passed in rather than the live one.
     */
    companion object {
        /**
         * From a stored session row, with the box's live view of it when
         * there is one.
         */
        fun of(row: BoxSession, status: String, live: SessionDto?, mapper: ObjectMapper) = BoxRemoteSessionView(
            id = row.remoteSessionId,
            status = status,
            runtime = live?.runtime,
            image = live?.image,
            labels = live?.let { mapper.writeValueAsString(it.labels) } ?: "{}",
            createdAt = row.createdAt.toString(),
            lastActivityAt = live?.lastActivityAt ?: (row.lastUsedAt ?: row.createdAt).toString(),
            expiresAt = live?.expiresAt,
            runningExecutions = live?.executions?.running ?: 0,
            totalExecutions = live?.executions?.total ?: 0,
            orknuxSessionId = row.llmSessionId,
            orknuxSessionUrl = "/workspace/${row.workspaceId}/sessions/${row.llmSessionId}?box=${row.id}",
            agentName = row.agentName,
        )

        /** Straight from what the box reports, with no Orknux session behind it. */
        fun of(session: SessionDto, mapper: ObjectMapper) = BoxRemoteSessionView(
            id = session.id,
            status = session.status,
            runtime = session.runtime,
            image = session.image,
            labels = mapper.writeValueAsString(session.labels),
            createdAt = session.createdAt,
            lastActivityAt = session.lastActivityAt,
            expiresAt = session.expiresAt,
            runningExecutions = session.executions.running,
            totalExecutions = session.executions.total,
        )
    }
}

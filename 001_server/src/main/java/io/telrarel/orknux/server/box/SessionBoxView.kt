package io.telrarel.orknux.server.box

/**
 * The GraphQL view of a [BoxSession]: the row plus its given [status].
 */
data class SessionBoxView(
    val id: Long,
    val boxId: String,
    val boxName: String,
    val boxKind: BoxKind,
    val remoteSessionId: String,
    val active: Boolean,
    val status: String,
    val createdAt: String,
    val lastUsedAt: String?,
    /** The label shown for the box, if any. */
    val boxLabel: String?,
    /** The id of the LLM session the box was opened in. */
    val openedIn: Long,
    /** The name of the agent that opened the box, if any. */
    val openedBy: String?,
) {
    /**
     * Builds the view from a row that must already be saved, since the row's id is required.
     */
    companion object {
        /**
         * A null row id throws here. active comes from status, not from the row, so it is true
         * only when status is in OPEN_STATUSES.
         */
        fun of(row: BoxSession, status: String, boxLabel: String?) = SessionBoxView(
            id = requireNotNull(row.id),
            boxId = row.boxRef,
            boxName = row.boxName,
            boxKind = row.boxKind,
            remoteSessionId = row.remoteSessionId,
            active = status in OPEN_STATUSES,
            status = status,
            createdAt = row.createdAt.toString(),
            lastUsedAt = row.lastUsedAt?.toString(),
            boxLabel = boxLabel,
            openedIn = row.llmSessionId,
            openedBy = row.agentName,
        )
    }
}

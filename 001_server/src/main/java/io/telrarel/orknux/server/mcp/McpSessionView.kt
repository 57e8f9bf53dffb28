/*
 * Turns an McpClientSession into a view whose timestamps are plain strings. The workspace name and
 * the connection flag are passed in by the caller rather than read from the session.
 */
package io.telrarel.orknux.server.mcp

/** A displayable view of one MCP session. */
data class McpSessionView(
    val id: Long,
    val workspaceId: Long,
    val workspaceName: String?,
    val username: String,
    val tokenName: String?,
    val clientName: String?,
    val clientVersion: String?,
    val userAgent: String?,
    val ipAddress: String,
    val peerAddress: String?,
    val hostname: String?,
    val startedAt: String,
    val lastSeenAt: String,
    val endedAt: String?,
    /** Whether this session is currently connected. */
    val connected: Boolean,
    val calls: Int,
) {
    companion object {
        /**
         * The session must already have an id, because requireNotNull throws
         * IllegalArgumentException when it is null. startedAt and lastSeenAt become their toString
         * form, while endedAt stays null when the session's endedAt is null.
         */
        fun of(session: McpClientSession, workspaceName: String?, connected: Boolean) = McpSessionView(
            id = requireNotNull(session.id),
            workspaceId = session.workspaceId,
            workspaceName = workspaceName,
            username = session.username,
            tokenName = session.tokenName,
            clientName = session.clientName,
            clientVersion = session.clientVersion,
            userAgent = session.userAgent,
            ipAddress = session.ipAddress,
            peerAddress = session.peerAddress,
            hostname = session.hostname,
            startedAt = session.startedAt.toString(),
            lastSeenAt = session.lastSeenAt.toString(),
            endedAt = session.endedAt?.toString(),
            connected = connected,
            calls = session.calls,
        )
    }
}

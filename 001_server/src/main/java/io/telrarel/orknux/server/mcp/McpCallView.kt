package io.telrarel.orknux.server.mcp

/** A recorded call with the details of its client session attached. */
data class McpCallView(
        val id: Long,
        val sessionId: Long,
        val workspaceId: Long,
        val workspaceName: String?,
        val username: String,
        val clientName: String?,
        val ipAddress: String,
        val hostname: String?,
        val method: String,
        val tool: String?,
        val arguments: String?,
        val failed: Boolean,
        val error: String?,
        val durationMs: Int,
        val at: String,
) {
    /**
     * Builds the view from a call and its session. Throws if the call has no id, so only persisted
     * calls can be passed. A missing session turns username and ipAddress into empty strings
     * rather than nulls, because those view fields are non-null.
     */
    companion object {
        /**
         * The session may be missing; its fields then fall back to empty strings or nulls.
         */
        fun of(call: McpCall, session: McpClientSession?, workspaceName: String?) = McpCallView(
                id = requireNotNull(call.id),
                sessionId = call.sessionId,
                workspaceId = call.workspaceId,
                workspaceName = workspaceName,
                username = session?.username ?: "",
                clientName = session?.clientName,
                ipAddress = session?.ipAddress ?: "",
                hostname = session?.hostname,
                method = call.method,
                tool = call.tool,
                arguments = call.arguments,
                failed = call.failed,
                error = call.error,
                // Clamped to the Int range.
                durationMs = call.durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                at = call.at.toString(),
        )
    }
}

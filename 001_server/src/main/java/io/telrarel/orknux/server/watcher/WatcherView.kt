package io.telrarel.orknux.server.watcher

/** Wire view of a watcher. */
data class WatcherView(
    val id: Long,
    val sessionId: Long,
    val sessionTitle: String?,
    val agentName: String,
    val tool: String,
    val arguments: String,
    val kind: WatcherConditionKind,
    val condition: String,
    val toolResultPath: String,
    val intervalSeconds: Int,
    val timeoutSeconds: Int,
    val note: String?,
    val description: String?,
    val status: WatcherStatus,
    val checks: Int,
    val lastResult: String?,
    val lastCheckedAt: String?,
    val nextCheckAt: String?,
    val createdAt: String,
    val endsAt: String,
    val finishedAt: String?,
    val outcome: String?,
) {
    companion object {
        /**
         * Only a saved watcher, one with an id, can be viewed; requireNotNull throws
         * IllegalArgumentException otherwise. Times go out as OffsetDateTime text, and the
         * nullable ones stay null.
         */
        fun of(watcher: AgentWatcher, sessionTitle: String?) = WatcherView(
            id = requireNotNull(watcher.id),
            sessionId = watcher.sessionId,
            sessionTitle = sessionTitle,
            agentName = watcher.agentName,
            tool = watcher.tool,
            arguments = watcher.arguments,
            kind = watcher.kind,
            condition = watcher.condition,
            toolResultPath = watcher.toolResultPath,
            intervalSeconds = watcher.intervalSeconds,
            timeoutSeconds = watcher.timeoutSeconds,
            note = watcher.note,
            description = watcher.description,
            status = watcher.status,
            checks = watcher.checks,
            lastResult = watcher.lastResult,
            lastCheckedAt = watcher.lastCheckedAt?.toString(),
            nextCheckAt = watcher.nextCheckAt?.toString(),
            createdAt = watcher.createdAt.toString(),
            endsAt = watcher.endsAt.toString(),
            finishedAt = watcher.finishedAt?.toString(),
            outcome = watcher.outcome,
        )
    }
}

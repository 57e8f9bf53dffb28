package io.telrarel.orknux.server.watcher

/*
 * What an agent asks of the watcher when it opens a wait.
 */
data class WatcherRequest(
    val tool: String,
    val arguments: String,
    val kind: WatcherConditionKind,
    val condition: String,
    val toolResultPath: String,
    val intervalSeconds: Int,
    val timeoutSeconds: Int,
    val note: String?,
    val agentCheckIntervalSeconds: Int? = null,
    val description: String? = null,
)

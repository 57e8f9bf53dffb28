package io.telrarel.orknux.server.task

/** A task to start: which agent does what, in which workspace. */
data class StartTaskInput(
    val workspaceId: Long,
    val agentId: Long,
    val prompt: String,
    val title: String? = null,
    val issueId: Long? = null,
)

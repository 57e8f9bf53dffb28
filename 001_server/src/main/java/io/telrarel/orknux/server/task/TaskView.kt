package io.telrarel.orknux.server.task

/** A task as clients read it, with the pictures it drew. */
data class TaskView(
    val id: Long,
    val workspaceId: Long,
    val agentId: Long,
    val sessionId: Long?,
    val title: String,
    val prompt: String,
    val status: TaskStatus,
    val issueId: Long?,
    val turns: Int,
    val result: String?,
    val error: String?,
    val createdBy: String,
    val createdAt: String,
    val startedAt: String?,
    val finishedAt: String?,
    val pictures: List<TaskPictureView>,
)

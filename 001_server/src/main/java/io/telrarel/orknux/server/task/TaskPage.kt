package io.telrarel.orknux.server.task

/** One page of a workspace's tasks. */
data class TaskPage(val content: List<TaskView>, val page: Int, val size: Int, val totalElements: Int, val totalPages: Int)

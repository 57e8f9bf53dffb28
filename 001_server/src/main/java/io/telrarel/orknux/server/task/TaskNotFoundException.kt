package io.telrarel.orknux.server.task

/** No task with this id that the caller can see. */
class TaskNotFoundException(val id: Long) : RuntimeException("No task with id $id")

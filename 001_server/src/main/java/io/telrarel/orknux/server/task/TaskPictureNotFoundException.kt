package io.telrarel.orknux.server.task

/**
 * Carries the requested id so a handler can report which picture was not found.
 */
class TaskPictureNotFoundException(val id: Long) : RuntimeException("No task picture with id $id")

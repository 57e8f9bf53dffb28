/*
 * An unchecked exception with one fixed message and no constructor arguments.
 */
package io.telrarel.orknux.server.task

class TaskPromptMissingException() : RuntimeException("A task needs something to work on")

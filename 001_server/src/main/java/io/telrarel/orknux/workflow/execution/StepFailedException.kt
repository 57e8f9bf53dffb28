package io.telrarel.orknux.workflow.execution

/**
 * A step that could not do its work. A [retryable] failure is tried again as the node's retry
 * policy allows; any other fails the run.
 */
class StepFailedException(val nodeKey: String, message: String, val retryable: Boolean = false) : RuntimeException(message)

package io.telrarel.orknux.server.action

import io.telrarel.orknux.workflow.execution.PermanentFailure

/**
 * An action that failed. [permanent] marks a failure that retrying would not change.
 */
class ActionFailedException(message: String, override val permanent: Boolean = false) : RuntimeException(message), PermanentFailure

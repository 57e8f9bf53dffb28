package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.attachment.MAX_PLUGIN_TIMEOUT_SECONDS
import io.telrarel.orknux.server.attachment.MIN_PLUGIN_TIMEOUT_SECONDS
import org.springframework.stereotype.Component

/** How long a function may run: its own limit where it sets one, else [DEFAULT_SECONDS]; in milliseconds. */
@Component
class ScriptTimeouts {
    fun forFunction(function: WorkflowFunction?, workspaceId: Long?): Long =
        (function?.timeoutSeconds ?: DEFAULT_SECONDS).coerceIn(MIN_PLUGIN_TIMEOUT_SECONDS, MAX_PLUGIN_TIMEOUT_SECONDS) * 1000L

    companion object {
        const val DEFAULT_SECONDS = 30
    }
}

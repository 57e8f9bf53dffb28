package io.telrarel.orknux.server.action

import io.telrarel.orknux.server.attachment.MAX_PLUGIN_TIMEOUT_SECONDS
import io.telrarel.orknux.server.attachment.MIN_PLUGIN_TIMEOUT_SECONDS
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component

/**
 * How long a function may run: its own limit where it sets one, else its workspace's script timeout, else
 * [DEFAULT_SECONDS]; in milliseconds.
 */
@Component
class ScriptTimeouts(private val workspaces: WorkspaceRepository) {
    /**
     * Only a function's own limit is clamped to the plugin bounds; the workspace value is used as
     * stored. With neither, the result is 30 × 1000 = 30000 ms.
     */
    fun forFunction(function: WorkflowFunction?, workspaceId: Long?): Long =
        (function?.timeoutSeconds?.coerceIn(MIN_PLUGIN_TIMEOUT_SECONDS, MAX_PLUGIN_TIMEOUT_SECONDS)
            ?: workspaceId?.let { workspaces.findByIdOrNull(it) }?.scriptTimeoutSeconds
            ?: DEFAULT_SECONDS) * 1000L

    companion object {
        const val DEFAULT_SECONDS = 30
    }
}

package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import org.springframework.stereotype.Component

/**
 * Maps a user's MCP activity in a workspace to the LLM session its files are kept under.
 */
@Component
class McpFiles(private val recorder: LlmSessionRecorder, private val sessions: LlmSessionRepository) {

    /**
     * The "mcp:" key that sessionOf looks up must match what recorder.open builds from PREFIX and
     * the user name.
     */
    companion object {
        const val PREFIX = "mcp"

        /** The files route of a workspace's MCP sessions. */
        fun path(workspaceId: Long) = "/mcp/$workspaceId/files"
    }

    /**
     * Resolves the `llm_session` of [who] in this workspace, opening it when [create] is set.
     * Returns null for a blank [who], or when no session exists and [create] is not set.
     */
    fun sessionOf(workspaceId: Long, who: String, create: Boolean): Long? {
        // A blank user name never opens or finds a session, even when create is set.
        if (who.isBlank()) return null
        // With create set, this opens through the recorder; otherwise it only looks up the
        // existing key.
        return if (create) recorder.open(workspaceId, PREFIX, who)
        else sessions.findByWorkspaceIdAndSessionKey(workspaceId, "mcp:$who")?.id
    }
}

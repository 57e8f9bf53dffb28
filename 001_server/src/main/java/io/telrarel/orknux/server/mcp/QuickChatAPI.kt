package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceNotFoundException
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The quick chat beside every page: a question is taken at once and answered in the background
 * ([QuickChatAsks]); the person reads it back by id, waiting a while if they like, or reads the
 * whole thread. Each person sees only their own questions.
 */
@RestController
class QuickChatAPI(
    private val asks: QuickChatAsks,
    private val access: WorkspaceAccess,
) {

    @PostMapping("/api/workspaces/{workspaceId}/quick-chat")
    fun ask(@PathVariable workspaceId: Long, @RequestBody request: QuickChatRequest): Map<String, Any?> {
        // Every endpoint checks the workspace first. Questions are then looked up only among the
        // caller's own.
        access.requireVisible(workspaceId)
        return viewOf(asks.ask(workspaceId, who(), request.messages, request.page, request.answeredBy))
    }

    @GetMapping("/api/workspaces/{workspaceId}/quick-chat")
    fun thread(@PathVariable workspaceId: Long): QuickChatThread {
        access.requireVisible(workspaceId)
        return asks.thread(workspaceId, who())
    }

    /** The question [id], waiting up to [wait] seconds (at most [WAIT_MOST]) for its answer. */
    @GetMapping("/api/workspaces/{workspaceId}/quick-chat/{id}")
    fun question(@PathVariable workspaceId: Long, @PathVariable id: Long, @RequestParam(required = false) wait: Long?): ResponseEntity<Any> {
        access.requireVisible(workspaceId)
        // The wait is held to 0 to 60 seconds, 0 when not given. A question of another person or
        // workspace answers 404 like a missing one.
        val ask = asks.awaited(id, workspaceId, who(), (wait ?: 0).coerceIn(0, WAIT_MOST)) ?: return ResponseEntity.notFound().build()
        return ResponseEntity.ok(viewOf(ask))
    }

    @PostMapping("/api/workspaces/{workspaceId}/quick-chat/{id}/stop")
    fun stop(@PathVariable workspaceId: Long, @PathVariable id: Long): ResponseEntity<Any> {
        access.requireVisible(workspaceId)
        // False means no such question for this person, answered 404.
        return if (asks.stop(id, workspaceId, who())) ResponseEntity.noContent().build() else ResponseEntity.notFound().build()
    }

    /** Forgets the thread, so the next question starts a new one. */
    @DeleteMapping("/api/workspaces/{workspaceId}/quick-chat")
    fun clear(@PathVariable workspaceId: Long): ResponseEntity<Any> {
        access.requireVisible(workspaceId)
        asks.clear(workspaceId, who())
        return ResponseEntity.noContent().build()
    }

    /** A workspace that is not there answers 404. */
    @ExceptionHandler(WorkspaceNotFoundException::class)
    fun notFound(refused: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("message" to refused.message))

    private fun viewOf(ask: QuickChatAsk): Map<String, Any?> =
        mapOf("id" to ask.id, "status" to ask.status.name, "error" to ask.error) + asks.resultOf(ask)

    /**
     * The empty name is used when no one is authenticated, and questions are kept under whatever
     * name this gives.
     */
    private fun who(): String = SecurityContextHolder.getContext().authentication?.name.orEmpty()

    companion object {
        private const val WAIT_MOST = 60L

        /** What an answered question keeps: the answer, and the tools the model changed things with. */
        fun answerOf(answered: ChatCompletion.Answered, written: QuickChat.Written): Map<String, Any?> =
            mapOf("answer" to answered.content, "changed" to written.changed)
    }
}

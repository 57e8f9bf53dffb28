package io.telrarel.orknux.server.claude

import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode

/**
 * Endpoints through which Claude Code's replies and permission prompts reach the signed-in user's
 * chats.
 *
 * @param bridge The chats that replies and permission prompts are handed to.
 */
@RestController
class ClaudeCodeAPI(private val bridge: ClaudeCodeChats) {

    /**
     * Hands a reply to the chat named by `chat_id`.
     *
     * Answers 400 for a blank chat id, 204 once the reply is taken and 404 when it is not.
     */
    @PostMapping("/api/claude/replies")
    fun reply(@RequestBody body: JsonNode): ResponseEntity<Void> {
        // A missing or non-text chat_id reads as an empty string, and whitespace alone counts as
        // blank, so both end in 400.
        val chat =
            body.path("chat_id").asString("").trim().takeIf { it.isNotEmpty() }
                ?: return ResponseEntity.badRequest().build()
        // Text longer than TEXT_LENGTH is cut, not refused; a missing text passes on as an empty
        // reply.
        val text = body.path("text").asString("").take(TEXT_LENGTH)
        val delivered = bridge.reply(currentUser(), chat, text)

        return ResponseEntity.status(if (delivered) HttpStatus.NO_CONTENT else HttpStatus.NOT_FOUND).build()
    }

    /**
     * Shows Claude Code's permission prompt to the user.
     *
     * A request id that would not fit a verdict line is refused with 400; otherwise the answer is
     * 204 once the prompt is shown and 404 when it is not.
     */
    @PostMapping("/api/claude/permissions")
    fun permission(@RequestBody body: JsonNode): ResponseEntity<Void> {
        val id = body.path("request_id").asString("")
        // The id is checked by building the verdict line a user would type, so any id the pattern
        // would not match is refused before a prompt is shown that could never be answered.
        if (!ClaudeCodeChats.VERDICT.matches("yes $id")) {
            return ResponseEntity.badRequest().build()
        }

        // Each field is cut to its own limit, and missing fields become empty strings.
        val request =
            ClaudeCodePermission(
                requestId = id,
                toolName = body.path("tool_name").asString("").take(200),
                description = body.path("description").asString("").take(2_000),
                inputPreview = body.path("input_preview").asString("").take(4_000),
            )
        val delivered = bridge.permission(currentUser(), request)
        return ResponseEntity.status(if (delivered) HttpStatus.NO_CONTENT else HttpStatus.NOT_FOUND).build()
    }

    /**
     * With no authentication in the security context this throws rather than handing replies to an
     * unnamed user.
     */
    private fun currentUser(): String =
        SecurityContextHolder.getContext().authentication?.name
            ?: throw IllegalArgumentException("Nobody is signed in.")

    private companion object {
        // Longest reply text passed on, in characters.
        const val TEXT_LENGTH = 100_000
    }
}

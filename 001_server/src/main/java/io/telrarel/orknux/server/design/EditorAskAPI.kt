/*
 * Exposes HTTP endpoints that file an editor's question about a document, sheet, wireframe or
 * diagram, and let the browser fetch the outcome later. Each POST resolves the signed-in name and
 * checks that the target can be found. It then passes EditorAsks.ask a lambda that calls the
 * matching API and shapes its answer into a map; the response carries only the new ask id and
 * WAITING. The GET endpoints look up an ask by id, or the latest pending ask for an item, passing
 * the principal name along. Sheets, wireframes and diagrams are injected @Lazy, so Spring hands in
 * proxies that resolve on first use.
 */
package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.diagram.DiagramAPI
import io.telrarel.orknux.server.diagram.DiagramAnswerView
import io.telrarel.orknux.server.diagram.DiagramChatTurnInput
import org.springframework.context.annotation.Lazy
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * The editor's questions to documents, spreadsheets, wireframes and diagrams.
 *
 * `POST` files the question and the server answers it; the browser `GET`s the same id to learn
 * the answer once it is there.
 */
@RestController
class EditorAskAPI(
    private val asks: EditorAsks,
    private val documents: DocumentAPI,
    @Lazy private val sheets: SheetAPI,
    @Lazy private val wireframes: WireframeAPI,
    @Lazy private val diagrams: DiagramAPI,
) {

    /**
     * Documents take their own request type with a readOnly flag and also reply with compaction
     * details, so they don't go through the shared ask helper below.
     */
    @PostMapping("/api/design/documents/{id}/asks")
    fun askDocument(@PathVariable id: Long, @RequestBody asked: DocumentAskRequest): ResponseEntity<Any> {
        val principal = principal() ?: return forbid(HttpStatus.UNAUTHORIZED, "Nobody is signed in.")
        // A null from find and any exception it throws both end here as 404 rather than as a
        // server error.
        if (runCatching { documents.find(id) }.getOrNull() == null) {
            return forbid(HttpStatus.NOT_FOUND, "There is no such document.")
        }
        val askId = asks.ask(principal, KIND_DOCUMENT, id) {
            val answer = documents.askDocument(id, asked.modelId, asked.messages, asked.readOnly)
            // The compacted entry is null when answer.compacted is null; otherwise it is a nested
            // map of summary, replaced and kept.
            mapOf(
                "answer" to answer.answer,
                "changed" to answer.changed,
                "revision" to answer.document.revision,
                "compacted" to answer.compacted?.let { mapOf("summary" to it.summary, "replaced" to it.replaced, "kept" to it.kept) },
            )
        }
        // Replies 200 with the new id as a string and status WAITING; the answer itself is never
        // part of this response.
        return ResponseEntity.ok(started(askId))
    }

    /**
     * The id of the latest question about this document that is still out, if any, so the page
     * can look for its answer again.
     */
    @GetMapping("/api/design/documents/{id}/asks/pending")
    fun pendingOnDocument(@PathVariable id: Long): ResponseEntity<Any> {
        val principal = principal() ?: return forbid(HttpStatus.UNAUTHORIZED, "Nobody is signed in.")
        // With no question out, the reply is still 200, with id set to null rather than a 404.
        val pending = asks.pending(principal, KIND_DOCUMENT, id) ?: return ResponseEntity.ok(mapOf("id" to null))
        return ResponseEntity.ok(mapOf("id" to pending.id.toString()))
    }

    @PostMapping("/api/design/sheets/{id}/asks")
    fun askSheet(@PathVariable id: Long, @RequestBody asked: EditorAskRequest): ResponseEntity<Any> =
        ask(KIND_SHEET, id, { sheets.find(id) }) {
            // Each turn is copied field by field (role, content, attachmentIds) into the sheet's
            // own input type; the wireframe and diagram endpoints follow the same shape.
            val answer = sheets.askSheet(id, asked.modelId, asked.messages.map { SheetChatTurnInput(it.role, it.content, it.attachmentIds) })
            mapOf("answer" to answer.answer, "changed" to answer.changed, "revision" to answer.sheet.revision)
        }

    @PostMapping("/api/design/wireframes/{id}/asks")
    fun askWireframe(@PathVariable id: Long, @RequestBody asked: EditorAskRequest): ResponseEntity<Any> =
        ask(KIND_WIREFRAME, id, { wireframes.find(id) }) {
            val answer = wireframes.askWireframe(id, asked.modelId, asked.messages.map { WireframeChatTurnInput(it.role, it.content, it.attachmentIds) })
            mapOf("answer" to answer.answer, "changed" to answer.changed, "revision" to answer.wireframe.revision)
        }

    @PostMapping("/api/explore/diagrams/{id}/asks")
    fun askDiagram(@PathVariable id: Long, @RequestBody asked: EditorAskRequest): ResponseEntity<Any> =
        ask(KIND_DIAGRAM, id, { diagrams.find(id) }) {
            val answer = diagrams.askDiagram(id, asked.modelId, asked.messages.map { DiagramChatTurnInput(it.role, it.content, it.attachmentIds) })
            mapOf("answer" to answer.answer, "changed" to answer.changed, "revision" to answer.diagram.revision)
        }

    /**
     * visible only guards the call: its value matters only as null or non-null, and any exception
     * it throws counts as not found.
     */
    private fun ask(
        kind: String,
        id: Long,
        visible: () -> Any?,
        answer: () -> Map<String, Any?>,
    ): ResponseEntity<Any> {
        val principal = principal() ?: return forbid(HttpStatus.UNAUTHORIZED, "Nobody is signed in.")
        if (runCatching { visible() }.getOrNull() == null) {
            // The kind fills the message, so KIND_SHEET gives "There is no such sheet."
            return forbid(HttpStatus.NOT_FOUND, "There is no such $kind.")
        }
        return ResponseEntity.ok(started(asks.ask(principal, kind, id, answer)))
    }

    private fun started(askId: Long): Map<String, String> = mapOf("id" to askId.toString(), "status" to EditorAskStatus.WAITING.name)

    /**
     * Wait for an answer, or fail like the rest of this API: [ResponseEntity.status] with `{error}`.
     */
    @GetMapping("/api/editor-asks/{id}")
    fun asked(
        @PathVariable id: Long,
        @RequestParam(required = false, defaultValue = "0") wait: Long,
    ): ResponseEntity<Any> {
        val principal = principal() ?: return forbid(HttpStatus.UNAUTHORIZED, "Nobody is signed in.")
        // wait is clamped to 0..30, so wait=120 passes 30 and wait=-5 passes 0; a null from
        // awaited becomes 404.
        val ask = asks.awaited(id, principal, wait.coerceIn(0, 30)) ?: return forbid(HttpStatus.NOT_FOUND, "There is no such question.")
        return ResponseEntity.ok(asks.viewOf(ask))
    }

    /**
     * Null when there is no authentication or it is not marked authenticated; every endpoint then
     * answers 401 before doing anything else.
     */
    private fun principal(): String? = SecurityContextHolder.getContext().authentication?.takeIf { it.isAuthenticated }?.name

    private fun forbid(status: HttpStatus, reason: String): ResponseEntity<Any> = ResponseEntity.status(status).body(mapOf("error" to reason))

    /**
     * These strings are written to EditorAsk.kind, whose column holds at most 16 characters.
     */
    companion object {
        const val KIND_DOCUMENT = "document"
        const val KIND_SHEET = "sheet"
        const val KIND_WIREFRAME = "wireframe"
        const val KIND_DIAGRAM = "diagram"
    }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.widget.WidgetView
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.ObjectMapper

/**
 * A chat's turns over REST, as server-sent events: `POST /api/chats/{id}/stream` sends a message and
 * streams the answer; `GET /api/chats/{id}/follow` streams the turn running (with `wait`, the next
 * one woken), after a `following` frame; `POST /api/chats/{id}/interrupt` hangs the turn up. Each
 * frame is `event: <name>` and `data: <JSON>`, the turn's frames in order until it is over.
 */
@RestController
@RequestMapping("/api/chats")
class ChatStreamAPI(
    private val chats: ChatService,
    private val mapper: ObjectMapper,
) {
    /** What the shell sends to say something: the words, the files sent with them, and whether it was spoken. */
    data class StreamRequest(val text: String? = null, val attachmentIds: List<Long> = emptyList(), val voice: Boolean = false)

    @PostMapping("/{id}/stream")
    fun stream(@PathVariable id: Long, @RequestBody request: StreamRequest, response: HttpServletResponse) {
        val generation = chats.send(id, request.text.orEmpty(), request.voice, request.attachmentIds)
        write(generation, response, following = false)
    }

    @GetMapping("/{id}/follow")
    fun follow(@PathVariable id: Long, @RequestParam(required = false) wait: Boolean?, response: HttpServletResponse) {
        val generation = chats.follow(id, wait == true)
        if (generation == null) {
            response.contentType = EVENT_STREAM
            response.flushBuffer()
            return
        }
        write(generation, response, following = true)
    }

    @PostMapping("/{id}/interrupt")
    fun interrupt(@PathVariable id: Long): Map<String, Boolean> {
        chats.interrupt(id)
        return mapOf("interrupted" to true)
    }

    @ExceptionHandler(ChatSessionNotFoundException::class, io.telrarel.orknux.server.attachment.AttachmentNotFoundException::class)
    fun notFound(refused: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapOf("message" to refused.message))

    @ExceptionHandler(
        ChatMessageEmptyException::class, ChatAgentMissingException::class, ChatAgentUnusableException::class,
        ChatModelNotChosenException::class, ChatCannotBeToldMidTurnException::class,
        io.telrarel.orknux.server.claude.ClaudeCodeUnavailableException::class,
        ChatAudioNotTakenException::class, ChatAudioNotCarriedException::class, ChatAudioFormatNotTakenException::class,
        ChatAudioTooLargeException::class, ChatVideoNotTakenException::class, ChatVideoNotCarriedException::class,
        ChatVideoTooLargeException::class, ChatDisabledException::class,
    )
    fun refused(refused: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.status(HttpStatus.BAD_REQUEST).body(mapOf("message" to refused.message))

    /** Writes the generation's frames as they come, until it is over or the reader goes. */
    private fun write(generation: ChatGeneration, response: HttpServletResponse, following: Boolean) {
        response.contentType = EVENT_STREAM
        response.characterEncoding = "UTF-8"
        response.setHeader("Cache-Control", "no-cache")
        val out = response.writer
        fun send(event: String, payload: Any) {
            out.write("event: $event\ndata: ${mapper.writeValueAsString(payload)}\n\n")
            out.flush()
        }
        if (following) send("following", mapOf("turn" to generation.turn))
        var at = 0
        while (true) {
            val frame = generation.frameAt(at++) ?: break
            send(frame.event, frame.payload)
            if (out.checkError()) break
        }
    }

    companion object {
        const val EVENT_STREAM = "text/event-stream"
    }
}

/**
 * Maps a round's [RoundWatch] callbacks onto events posted to this generation's stream.
 */
fun ChatGeneration.watch(links: ItemLinks): RoundWatch = object : RoundWatch {
    // Each callback posts one event whose name the stream client keys on; note a tool call posts
    // as "call" and its result as "called".
    override fun thinking(text: String) = post("thinking", mapOf("text" to text))
    override fun thought(text: String, millis: Long) = post(
        "thought",
        mapOf("text" to text, "millis" to millis),
    )
    override fun drew(markdown: String) = post("drew", mapOf("markdown" to markdown))
    override fun filed(id: Long, filename: String, contentType: String, sizeBytes: Long) = post(
        "filed",
        mapOf("id" to id.toString(), "filename" to filename, "contentType" to contentType, "sizeBytes" to sizeBytes),
    )
    override fun played(url: String, filename: String, contentType: String) = post(
        "play",
        mapOf("url" to url, "filename" to filename, "contentType" to contentType),
    )
    override fun answered(piece: String) = post("chunk", mapOf("text" to piece))
    override fun said(text: String) = post("said", mapOf("text" to text))
    override fun widgets(widgets: List<WidgetView>) = post(
        "widgets",
        mapOf("widgets" to widgets),
    )
    // The tool may be null, and the map keeps that null under "tool" rather than dropping the key.
    override fun writing(tool: String?, chars: Int) = post(
        "writing",
        mapOf("tool" to tool, "chars" to chars),
    )
    // Prompt-reading progress in three counts; cached and processed are sent as given, with no
    // check against total.
    override fun reading(total: Long, cached: Long, processed: Long) = post(
        "reading",
        mapOf("total" to total, "cached" to cached, "processed" to processed),
    )
    override fun called(at: Int, tool: String, arguments: String) = post(
        "call",
        mapOf("at" to at, "tool" to tool, "arguments" to arguments),
    )

    // The link is looked up for every result, failed or not, but only a successful result sends
    // it; a failed one sends null under "link".
    override fun returned(at: Int, result: String, failed: Boolean) {
        // A successful result carries a link to its item; a failed one carries none.
        val link = links.of(result)
        post(
            "called",
            mapOf(
                "at" to at,
                "result" to result,
                "failed" to failed,
                "link" to if (!failed) link else null,
            ),
        )
    }
}

/**
 * Builds a map from the pairs whose value is not null.
 */
private fun mapOfNotNull(vararg fields: Pair<String, Any?>): Map<String, Any> =
    fields.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

package io.telrarel.orknux.server.stream

import jakarta.servlet.http.HttpServletResponse
import tools.jackson.databind.ObjectMapper

/**
 * Writes server-sent events onto a streaming response: one `event:` and one `data:` line (the
 * payload as JSON) each, flushed at once so the reader sees it now.
 */
class ServerSentEvents(
    private val response: HttpServletResponse,
    private val mapper: ObjectMapper,
) {
    /** Sends one event; throws once the reader has gone. */
    @Synchronized
    fun send(event: String, payload: Any?) {
        val out = response.outputStream
        // The blank line ends the event. Jackson escapes newlines inside strings, so the JSON
        // stays on one `data:` line.
        out.write("event: $event\ndata: ${mapper.writeValueAsString(payload)}\n\n".toByteArray())
        out.flush()
    }

    /** A comment line, which readers ignore; it shows whether the connection still holds. */
    @Synchronized
    fun ping() {
        // Synchronized with [send], so a ping never lands inside an event's bytes.
        val out = response.outputStream
        out.write(":\n\n".toByteArray())
        out.flush()
    }
}

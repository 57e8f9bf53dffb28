package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.llm.SessionScratchpadService
import java.util.Base64
import org.springframework.stereotype.Component

/**
 * Finds the content kept under a name in a session: in the session's scratchpads first,
 * then in the session store.
 */
@Component
class StoredFiles(
    private val pads: SessionScratchpadService,
    private val scratch: LlmSessionStore,
) {

    /**
     * Content held under this name, as bytes with its content type, or null when nothing is
     * held there. A scratchpad under the name is taken before the session store's content.
     */
    fun find(named: String?, sessionId: Long?): Held? {
        val key = named?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (sessionId == null) return null
        // A scratchpad shadows session-store content under the same key, even when its base64
        // fails to decode.
        pads.find(sessionId, key)?.let { pad ->
            // A scratchpad without a content type holds text; one with a type holds base64.
            val bytes = if (pad.contentType == null) {
                // Text scratchpads are handed on as their UTF-8 bytes.
                pad.content.toByteArray(Charsets.UTF_8)
            } else {
                // Undecodable base64 answers null, as if nothing were held, rather than falling
                // through to the session store.
                runCatching { Base64.getDecoder().decode(pad.content.trim()) }.getOrElse { return null }
            }
            return Held(bytes, pad.contentType)
        }
        val content = scratch.content(sessionId, key) ?: return null
        return Held(content.bytes(), content.kind?.contentType)
    }

    /** What to answer about a name that resolved to nothing. */
    fun nothingUnder(named: String, sessionId: Long?): String = scratch.nothingUnder(sessionId, named)

    /**
     * Being a data class holding an array, equality compares the array by reference, not by its
     * bytes.
     */
    data class Held(
        val bytes: ByteArray,
        /** The content type, when one is known. */
        val contentType: String?,
    )
}

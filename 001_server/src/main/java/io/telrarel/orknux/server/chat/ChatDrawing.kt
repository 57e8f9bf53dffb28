package io.telrarel.orknux.server.chat

/**
 * A drawing's outcome: either the attachment carrying the generated picture, with what was
 * `said` alongside it and [millis] spent, or a refusal with its reason.
 */
sealed interface ChatDrawing {
    /**
     * The picture. [filename], [contentType] and [sizeBytes] default to blank when not supplied;
     * the attachment itself is reachable by [attachmentId].
     */
    data class Drawn(
        val attachmentId: Long, val said: String, val millis: Long,
        val filename: String = "", val contentType: String = "", val sizeBytes: Long = 0,
    ) : ChatDrawing

    /** No picture was drawn — [reason] says why. */
    data class Refused(val reason: String) : ChatDrawing
}

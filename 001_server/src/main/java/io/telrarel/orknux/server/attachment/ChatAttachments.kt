package io.telrarel.orknux.server.attachment

import java.util.Base64
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/** The pictures among a chat's attachments as a model is handed them, and which attachments are videos. */
@Component
class ChatAttachments(private val store: AttachmentStore) {

    /** The pictures among [files] as data URLs, in their order; a picture the store has lost is left out. */
    fun imagesOf(files: List<ChatAttachment>): List<String> =
        files.filter { it.contentType.trim().lowercase().startsWith("image/") }.mapNotNull { file ->
            runCatching { store.open(file.location).use { it.readBytes() } }
                .onFailure { log.warn("Picture {} could not be read for a model", file.filename, it) }
                .getOrNull()
                ?.let { "data:${file.contentType.substringBefore(';').trim()};base64,${Base64.getEncoder().encodeToString(it)}" }
        }

    /**
     * isVideo needs no store, so it can be called without an instance.
     */
    companion object {
        /**
         * Warns of a picture the store could not read; the model is handed the others.
         */
        private val log = LoggerFactory.getLogger(ChatAttachments::class.java)

        /** Whether [type], without its parameters, is a video. */
        fun isVideo(type: String): Boolean = type.substringBefore(';').trim().lowercase().startsWith("video/")
    }
}

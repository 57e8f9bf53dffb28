package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.embedded.MidiCapability
import io.telrarel.orknux.server.embedded.MidiRenderer
import org.springframework.stereotype.Service

/**
 * Turns a MIDI attachment into the MP3 audio the chat plays inline.
 *
 * The rendering is kept after the first play. The MP3 lives in the attachment store under a location
 * recorded on the row.
 */
@Service
class AttachmentAudio(
    private val attachments: ChatAttachmentRepository,
    private val store: AttachmentStore,
    private val renderer: MidiRenderer,
) {
    /** The outcome of asking to play an attachment. */
    sealed interface Played {
        /** The audio is ready in the store. */
        data class Ready(
            val filename: String,
            val contentType: String,
            val bytes: Long,
            val location: String,
        ) : Played

        /** Why there is no sound to play. */
        data class Refused(
            val reason: String,
        ) : Played
    }

    /**
     * Whether the attachment's content type, without its parameters, is one of the MIDI types.
     */
    fun isMidi(attachment: ChatAttachment): Boolean =
        attachment.contentType
            .substringBefore(';')
            .trim()
            .lowercase() in MidiCapability.MIDI_TYPES

    /**
     * The attachment as something the chat plays inline. A file that is not MIDI is refused; a MIDI
     * file is rendered to an MP3 at most once, and then read back from the store.
     */
    fun of(attachment: ChatAttachment): Played {
        // The filename is quoted in the refusal, so the message tells the player which file plays
        // directly.
        if (!isMidi(attachment)) return Played.Refused("\"${attachment.filename}\" is not a MIDI file, and plays as it is.")

        // Only the last extension is replaced, e.g. "song.v2.mid" gives "song.v2.mp3"; a name such
        // as ".mid" with nothing before the dot gives "music.mp3".
        val audioName = "${attachment.filename.substringBeforeLast('.').ifEmpty { "music" }}.$FORMAT"

        // An earlier rendering still in the store is reused.
        attachment.audioLocation?.takeIf { store.exists(it) }?.let { location ->
            return Played.Ready(audioName, TYPE, store.open(location).use { it.readAllBytes() }.size.toLong(), location)
        }

        // A file the store has lost cannot be rendered, and is reported as such rather than crashing.
        val midi =
            runCatching { store.open(attachment.location).use { it.readAllBytes() } }.getOrNull()
                ?: return Played.Refused("\"${attachment.filename}\" is no longer kept on this server.")

        // Each play that finds no stored rendering renders again; two concurrent first plays can
        // each store an MP3, and the last save wins the row.
        return when (val made = renderer.render(midi, FORMAT)) {
            is MidiRenderer.Rendered.Refused -> Played.Refused(made.reason)
            is MidiRenderer.Rendered.Made -> {
                // Stored under the attachment's workspace and recorded on the row.
                val location = store.put(attachment.workspaceId, audioName, made.bytes)
                // The new location is saved on the row so later plays reuse the stored MP3 instead
                // of rendering again.
                attachment.audioLocation = location
                attachments.save(attachment)
                Played.Ready(audioName, made.contentType, made.bytes.size.toLong(), location)
            }
        }
    }

    private companion object {
        /**
         * FORMAT is both the renderer's target format and the extension of the stored audio name.
         */
        const val FORMAT = "mp3"
        /**
         * The content type for a reused rendering; a fresh rendering reports the renderer's own
         * content type instead.
         */
        const val TYPE = "audio/mpeg"
    }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.AudioInput
import io.telrarel.orknux.connector.model.ChatParameters
import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.connector.model.ModelProviderRepository
import io.telrarel.orknux.server.attachment.ChatAttachment
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/** Checks sounds attached to a chat turn against the model that will answer it. */
@Service
open class ChatAudios(
    private val chats: ChatService,
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val tuning: Tuning,
) {

    /**
     * Refuses attached sounds the answering model cannot hear: when the model takes no audio,
     * when its provider cannot carry audio, when a sound's format is not one the provider takes,
     * or when a sound is larger than the tuned limit.
     *
     * Does nothing when no sound is attached or the model or its provider cannot be found.
     */
    fun refuseUnheard(session: ChatSession, attached: List<ChatAttachment>) {
        // A sound is any attachment whose content type maps to an audio format; everything else
        // passes unchecked.
        val sounds = attached.filter { AudioInput.formatOf(it.contentType) != null }
        if (sounds.isEmpty()) return
        // Missing model, record or provider means there is nothing to check against, so nothing is
        // refused.
        val modelId = chats.modelAnswering(session) ?: return
        val model = models.findByIdOrNull(modelId) ?: return
        val provider = providers.findByIdOrNull(model.providerId) ?: return
        if (!ChatParameters.takesAudio(provider, model)) {
            // Telling the two cases apart lets the refusal blame the model or the provider.
            if (AudioInput.carried(provider, model)) throw ChatAudioNotTakenException(model.name)
            throw ChatAudioNotCarriedException(model.name, provider.name)
        }
        val formats = AudioInput.formats(provider)
        for (sound in sounds) {
            // Cannot fail: every item in sounds already passed this lookup in the filter.
            val format = requireNotNull(AudioInput.formatOf(sound.contentType))
            if (format !in formats) {
                // Joined with ", " because the exception splits on exactly that separator.
                throw ChatAudioFormatNotTakenException(format, provider.name, formats.joinToString(", "))
            }
        }
        val limit = tuning.get(Tunable.CHAT_AUDIO_MAX_MB)
        // Multiplying in Long keeps large limits from overflowing; the first oversized sound is
        // the one reported.
        val tooLarge = sounds.firstOrNull { it.sizeBytes > limit * MEGABYTE }
        if (tooLarge != null) throw ChatAudioTooLargeException(
            tooLarge.filename,
            (tooLarge.sizeBytes + MEGABYTE - 1) / MEGABYTE,
            limit,
        )
    }

    private companion object {
        /**
         * A binary megabyte, 1,048,576 bytes.
         */
        const val MEGABYTE = 1L shl 20
    }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatParameters
import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.connector.model.ModelProviderRepository
import io.telrarel.orknux.connector.model.VideoInput
import io.telrarel.orknux.server.attachment.ChatAttachment
import io.telrarel.orknux.server.attachment.ChatAttachments
import io.telrarel.orknux.server.attachment.InstallationSettings
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/**
 * Refuses a question whose videos the model answering it cannot take, or which are larger than
 * the limit set in the installation settings.
 */
@Service
class ChatVideos(
    private val chats: ChatService,
    private val models: LlmModelRepository,
    private val providers: ModelProviderRepository,
    private val settings: InstallationSettings,
) {
    private companion object {
        /**
         * This is a binary megabyte, 1048576 bytes.
         */
        const val MEGABYTE = 1024L * 1024L
    }

    /**
     * Leaves a question that carries no video alone, and one whose answering model or its
     * provider is not known. Otherwise refuses it when the model takes no video, or when a video
     * is larger than the limit, with a message naming the limit.
     */
    fun refuseUnwatchable(
        session: ChatSession,
        attached: List<ChatAttachment>,
    ) {
        val videos = attached.filter { ChatAttachments.isVideo(it.contentType) }
        if (videos.isEmpty()) return

        // When the answering model or its provider cannot be found, the question goes through
        // unchecked rather than being refused.
        val modelId = chats.modelAnswering(session) ?: return
        val model = models.findByIdOrNull(modelId) ?: return
        val provider = providers.findByIdOrNull(model.providerId) ?: return

        // Whether the model takes video is checked before size, so a model without video support
        // gets that refusal even when the video is also too large.
        if (!ChatParameters.takesVideo(provider, model)) {
            // A provider that carries video to a model that takes none is told apart from a
            // provider that carries no video at all.
            if (VideoInput.carried(provider, model)) {
                throw ChatVideoNotTakenException(model.name)
            }
            throw ChatVideoNotCarriedException(model.name, provider.name)
        }

        // The limit is in megabytes and is compared in bytes; with a limit of 100, anything over
        // 104857600 bytes is refused.
        val limit = settings.chatVideoMaxMb()
        // Only the first oversize video is named; the others are not reported.
        videos.firstOrNull { it.sizeBytes > limit * MEGABYTE }?.let { oversize ->
            val megabytes = (oversize.sizeBytes + MEGABYTE - 1) / MEGABYTE
            throw ChatVideoTooLargeException(oversize.filename, megabytes, limit)
        }
    }
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelKind
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.server.workspace.ModelNotSpeechException
import io.telrarel.orknux.server.workspace.ModelNotTranscriptionException
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

/**
 * Voice for the clients: what a person said, turned into words by the workspace's transcription
 * model, and an answer read aloud by its speech model.
 */
@RestController
class VoiceAPI(
    private val access: WorkspaceAccess,
    private val models: LlmModelRepository,
    private val client: ModelChatClient,
    private val tuning: Tuning,
) {
    /** The words in the recording sent as the part `audio`, as `{text}`. */
    @PostMapping("/api/workspaces/{workspaceId}/transcription")
    fun transcribe(@PathVariable workspaceId: Long, @RequestParam("audio") audio: MultipartFile): Map<String, String> {
        // Access to the workspace is checked before anything else is read.
        val workspace = access.requireVisible(workspaceId)
        val modelId = workspace.transcriptionModelId
            ?: throw VoiceRefusedException("This workspace has no transcription model; an administrator of it chooses one.")
        // A model of another kind is refused. An id that finds no model is not refused here and
        // passes to the client.
        models.findByIdOrNull(modelId)?.takeIf { it.kind != ModelKind.TRANSCRIPTION }?.let { throw ModelNotTranscriptionException(it.name) }
        // When the upload names no file or type, speech.wav and audio/wav are sent.
        return when (val heard = client.transcribe(modelId, audio.bytes, audio.originalFilename ?: "speech.wav", audio.contentType ?: "audio/wav")) {
            is ModelChatClient.Transcribed.Heard -> mapOf("text" to heard.text)
            is ModelChatClient.Transcribed.Failed -> throw VoiceRefusedException(heard.reason)
        }
    }

    /** [SpeechRequest.text] read aloud, at its speed or else the installation's, as the sound itself. */
    @PostMapping("/api/workspaces/{workspaceId}/speech")
    fun speak(@PathVariable workspaceId: Long, @RequestBody request: SpeechRequest): ResponseEntity<ByteArray> {
        val workspace = access.requireVisible(workspaceId)
        // Blank text is refused before the workspace's model is even looked at.
        if (request.text.isBlank()) throw VoiceRefusedException("There is nothing to read aloud.")
        val modelId = workspace.speechModelId
            ?: throw VoiceRefusedException("This workspace has no speech model; an administrator of it chooses one.")
        models.findByIdOrNull(modelId)?.takeIf { it.kind != ModelKind.SPEECH }?.let { throw ModelNotSpeechException(it.name) }
        // The request's speed wins. Otherwise the tunable percent is used, so 125 gives 1.25.
        val speed = request.speed ?: (tuning.get(Tunable.SPEECH_SPEED_PERCENT) / 100.0)
        // The response carries whatever content type the provider gave the sound.
        return when (val spoken = client.speak(modelId, request.text, speed)) {
            is ModelChatClient.Spoken.Sound ->
                ResponseEntity.ok().contentType(MediaType.parseMediaType(spoken.contentType)).body(spoken.bytes)
            is ModelChatClient.Spoken.Failed -> throw VoiceRefusedException(spoken.reason)
        }
    }
}

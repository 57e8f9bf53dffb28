package io.telrarel.orknux.connector.model

/** Whether a chat model is handed the sound and the video sent with a message, as well as its words and pictures. */
object ChatParameters {
    /** A model hears what its provider carries to it. */
    fun takesAudio(provider: ModelProvider, model: LlmModel): Boolean = AudioInput.carried(provider, model)

    /** A model watches what its provider carries to it. */
    fun takesVideo(provider: ModelProvider, model: LlmModel): Boolean = VideoInput.carried(provider, model)
}

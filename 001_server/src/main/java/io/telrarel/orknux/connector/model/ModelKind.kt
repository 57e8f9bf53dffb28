package io.telrarel.orknux.connector.model

/** What a model does: chats, draws, redraws (upscales), films, transcribes speech or speaks. */
enum class ModelKind {
    /**
     * createModel takes CHAT when the input gives no kind.
     */
    CHAT,
    IMAGE,
    UPSCALE,
    VIDEO,
    TRANSCRIPTION,
    SPEECH,
}

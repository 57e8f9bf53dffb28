package io.telrarel.orknux.connector.model

/**
 * What serves a provider's models, with the kinds of model it holds and the chat protocols it
 * speaks; the first of them is the one a new provider takes.
 */
enum class ProviderType(val kinds: Set<ModelKind>, val chatApis: List<ChatApi>) {
    /**
     * The only type holding speech and transcription models.
     */
    OPENAI(setOf(ModelKind.CHAT, ModelKind.IMAGE, ModelKind.TRANSCRIPTION, ModelKind.SPEECH), listOf(ChatApi.CHAT_COMPLETIONS)),
    ANTHROPIC(setOf(ModelKind.CHAT), listOf(ChatApi.MESSAGES)),
    LLAMA_CPP(setOf(ModelKind.CHAT), listOf(ChatApi.CHAT_COMPLETIONS)),
    /**
     * No chat protocols, so the refusal message names none to use instead.
     */
    STABLE_DIFFUSION_WEBUI(setOf(ModelKind.IMAGE, ModelKind.UPSCALE), emptyList()),
    STABLE_DIFFUSION_CPP(setOf(ModelKind.VIDEO), emptyList()),
}

package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.AudioInput
import io.telrarel.orknux.server.graphql.Refusal

/** Sound sent to a model whose provider cannot carry it at all. */
class ChatAudioNotCarriedException(
    val model: String,
    val provider: String,
) : RuntimeException(AudioInput.notCarried(model, provider)), Refusal {

    /**
     * Both names go out as arguments so the refusal can name the model and the provider that
     * cannot carry it.
     */
    override val arguments: Map<String, String>
        get() = mapOf("model" to model, "provider" to provider)
}

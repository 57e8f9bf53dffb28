package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.VideoInput
import io.telrarel.orknux.server.graphql.Refusal

/**
 * A video was put into a question to a model whose provider carries none. The message names
 * the model and the provider.
 */
class ChatVideoNotCarriedException(
    val model: String,
    val provider: String,
) : RuntimeException(VideoInput.notCarried(model, provider)),
    Refusal {
    /**
     * The same model and provider that went into the message are handed to the refusal under these
     * keys.
     */
    override val arguments
        get() = mapOf(
            "model" to model,
            "provider" to provider,
        )
}

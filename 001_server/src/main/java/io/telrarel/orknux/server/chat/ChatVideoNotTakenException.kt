package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.VideoInput
import io.telrarel.orknux.server.graphql.Refusal

/**
 * A video was put into a question to a model that takes none. The refusal carries the model's
 * name.
 */
class ChatVideoNotTakenException(
    val model: String,
) : RuntimeException(VideoInput.notTaken(model)),
    Refusal {
    /**
     * Only the model's name goes to the refusal, since the provider does carry video.
     */
    override val arguments
        get() = mapOf("model" to model)
}

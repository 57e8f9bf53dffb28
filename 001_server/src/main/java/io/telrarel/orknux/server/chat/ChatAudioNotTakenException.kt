package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.AudioInput
import io.telrarel.orknux.server.graphql.Refusal

/** The model answering this chat takes no sound as input, though its provider could carry it. */
class ChatAudioNotTakenException(
    val model: String,
) : RuntimeException(AudioInput.notTaken(model)), Refusal {

    /**
     * Only the model is named, since its provider could carry audio and is not at fault.
     */
    override val arguments: Map<String, String>
        get() = mapOf("model" to model)
}

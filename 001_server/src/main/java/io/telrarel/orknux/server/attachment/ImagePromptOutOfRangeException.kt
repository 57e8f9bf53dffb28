package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A longest picture prompt that is out of range. The refused value is passed as "characters"; the message names the range.
 */
class ImagePromptOutOfRangeException(val characters: Int) :
    RuntimeException("A picture's prompt cannot be limited to $characters characters. Choose between $MIN_IMAGE_PROMPT and $MAX_IMAGE_PROMPT."),
    Refusal {
    /**
     * Only the refused limit is passed as "characters"; the accepted bounds are in the message.
     */
    override val arguments: Map<String, Int> get() = mapOf("characters" to characters)
}

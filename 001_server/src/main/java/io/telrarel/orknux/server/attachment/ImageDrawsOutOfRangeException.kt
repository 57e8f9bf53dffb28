package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * A number of pictures drawn at once that is out of range. The refused value is passed as "count"; the message names the range.
 */
class ImageDrawsOutOfRangeException(val count: Int) :
    RuntimeException("$count is not a number of pictures that can be drawn at once. Choose between $MIN_IMAGE_DRAWS and $MAX_IMAGE_DRAWS."),
    Refusal {
    /**
     * Only the refused count is passed; the bounds come from MIN_IMAGE_DRAWS and MAX_IMAGE_DRAWS
     * in the message.
     */
    override val arguments: Map<String, Int> get() = mapOf("count" to count)
}

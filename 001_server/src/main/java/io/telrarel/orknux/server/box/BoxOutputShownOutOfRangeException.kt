package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A number of output bytes to show in a conversation, outside the allowed range. */
class BoxOutputShownOutOfRangeException(
    val bytes: Int,
) : RuntimeException(
    "$bytes is not a number of bytes of a box command's output to show in a conversation. Choose between 65536 and 67108864.",
),
    Refusal {
    /**
     * The rejected byte count goes out under "bytes"; the message names the 65536 to 67108864
     * range.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("bytes" to bytes)
}

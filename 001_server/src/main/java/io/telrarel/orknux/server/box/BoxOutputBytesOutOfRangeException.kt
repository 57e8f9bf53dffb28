package io.telrarel.orknux.server.box

import io.telrarel.orknux.server.graphql.Refusal

/** A number of output bytes to hand an agent, outside the allowed range. */
class BoxOutputBytesOutOfRangeException(
    val bytes: Int,
) : RuntimeException(
    "$bytes is not a number of bytes of a box command's output to hand an agent. Choose between 1024 and 4194304.",
),
    Refusal {
    /**
     * The rejected byte count goes out under "bytes"; the message names the 1024 to 4194304 range.
     */
    override val arguments: Map<String, Int>
        get() = mapOf("bytes" to bytes)
}

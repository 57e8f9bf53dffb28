package io.telrarel.orknux.server.design

import io.telrarel.orknux.server.graphql.Refusal

/** A video of [width] by [height] would be longer than [most] pixels on a side. */
class DesignVideoTooLargeException(val width: Int, val height: Int, val most: Int) :
    RuntimeException("A video of $width x $height is longer than $most pixels on a side"), Refusal {
    /**
     * The refusal's arguments, as numbers, keyed as the message names them.
     */
    override val arguments: Map<String, Int> = mapOf("width" to width, "height" to height, "most" to most)
}

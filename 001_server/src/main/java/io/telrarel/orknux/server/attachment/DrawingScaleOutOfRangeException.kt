package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.graphql.Refusal

/**
 * Thrown when a drawing scale below one or above four is requested.
 *
 * @property times the offending scale.
 */
class DrawingScaleOutOfRangeException(
    val times: Int,
) : RuntimeException(
        "$times is not a scale to draw at. Choose between 1 and 4.",
    ),
    Refusal {
    /**
     * Only the refused scale goes into the arguments; the accepted bounds of 1 and 4 appear in the
     * message alone.
     */
    override val arguments: Map<String, Int> get() = mapOf("times" to times)
}

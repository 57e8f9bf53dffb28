package io.telrarel.orknux.server.embedded

import java.awt.geom.Rectangle2D

/**
 * Groups boxes whose centres coincide to within one grid step.
 */
class CoincidentKeyGrouping(
    private val source: Iterable<Rectangle2D>,
) : Grouping<Rectangle2D, Pair<Long, Long>> {

    override fun sourceIterator(): Iterator<Rectangle2D> = source.iterator()

    // Centres snapped to a 1e-6 grid so nearly equal boxes share a key.
    override fun keyOf(element: Rectangle2D): Pair<Long, Long> = Math.round(element.centerX / 1e-6) to Math.round(
        element.centerY / 1e-6,
    )
}

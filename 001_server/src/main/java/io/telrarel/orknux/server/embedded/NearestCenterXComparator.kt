/*
 * Sorts box indices by each referenced box's horizontal centre, smallest centre first.
 */
package io.telrarel.orknux.server.embedded

import java.awt.geom.Rectangle2D

class NearestCenterXComparator(
    private val boxes: List<Rectangle2D>,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        boxes[(a as Number).toInt()].centerX, boxes[(b as Number).toInt()].centerX,
    )
}

/*
 * Sorts box indices by the referenced box's minX; an index outside boxes throws
 * IndexOutOfBoundsException.
 */
package io.telrarel.orknux.server.embedded

import java.awt.geom.Rectangle2D

class GroupsMinXComparator(
    private val boxes: List<Rectangle2D>,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        boxes[(a as Number).toInt()].minX, boxes[(b as Number).toInt()].minX,
    )
}

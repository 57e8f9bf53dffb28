/*
 * Orders Gap records largest gap first by swapping the compared operands.
 */
package io.telrarel.orknux.server.embedded

class ClosestGapDescendingComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues((b as SvgGeometry.Companion.Gap).gap,
        (a as SvgGeometry.Companion.Gap).gap)
}

/*
 * Orders SvgGeometry Gap records by gap value, smallest first; any other argument type throws.
 */
package io.telrarel.orknux.server.embedded

class ClosestGapComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as SvgGeometry.Companion.Gap)
            .gap,
        (b as SvgGeometry.Companion.Gap)
            .gap,
    )
}

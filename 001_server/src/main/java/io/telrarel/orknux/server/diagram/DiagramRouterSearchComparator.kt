package io.telrarel.orknux.server.diagram

import kotlin.comparisons.compareValues

/** Orders pairs by their first component, lowest first. */
internal class DiagramRouterSearchComparator : Comparator<Pair<Double, Any?>> {
    /**
     * Only the first component is compared; equal doubles tie whatever the second holds.
     */
    override fun compare(a: Pair<Double, Any?>, b: Pair<Double, Any?>): Int =
        compareValues(a.first, b.first)
}

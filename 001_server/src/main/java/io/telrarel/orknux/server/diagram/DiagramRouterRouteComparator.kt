package io.telrarel.orknux.server.diagram

import kotlin.comparisons.compareValues
import kotlin.math.abs

/** Shortest connections first, measured as the Manhattan distance between the centres of the linked shapes. */
internal class DiagramRouterRouteComparator(
    private val byId: Map<String, DiagramShape>,
    private val edges: List<DiagramLink>,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int =
        compareValues(a.distance(), b.distance())

    private fun Int.distance(): Double {
        // The ints are indexes into edges; both link ends must be keys in byId, or getValue
        // throws.
        val from = byId.getValue(edges[this].from)
        val to = byId.getValue(edges[this].to)
        // Centre is x + w / 2.0; the 2.0 keeps the half-width fractional, so a shape at x 0 with w
        // 5 centres at 2.5, not 2. Shapes at centres (2.5, 1) and (10, 5) lie 7.5 + 4 = 11.5
        // apart.
        return abs(from.x + from.w / 2.0 - to.x - to.w / 2.0) + abs(from.y + from.h / 2.0 - to.y - to.h / 2.0)
    }
}

package io.telrarel.orknux.server.diagram

import java.util.PriorityQueue
import java.util.TreeSet
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Routes the lines of a boxes-and-lines diagram around the boxes, on orthogonal paths.
 *
 * The search runs on a grid made of the walls around the boxes and the points where a line can leave or
 * reach a box on each of its four sides.
 *
 * Each line is found separately: lines already on the board cost extra to lie on or to cross, and lines
 * that still clash once all are drawn are routed once more.
 */
object DiagramRouter {

    /** How far lines keep from a box, in pixels. */
    const val MARGIN = 16.0

    /** How expensive a turn is: equal to moving this many extra pixels. */
    const val BEND = 30.0

    /** The price of crossing a line already drawn, in pixels of detour. */
    const val CROSS = 60.0

    /** The price of running along a line already drawn. */
    const val OVERLAP = 1_500.0

    /** The price of using a rim point that another line already ends at. */
    const val PORT_TAKEN = 1_500.0

    /** Where along a line a label may be tried, as a share of the line. */
    private val SHARES = listOf(0.5, 0.4, 0.6, 0.3, 0.7, 0.2, 0.8, 0.12, 0.88)

    const val ROUTED = "routed"
    const val UNCHANGED = "unchanged"
    const val SKIPPED = "skipped"

    /** What happened with one line. [bends] and [length] only matter for routed lines. */
    data class Routed(
        val edge: String,
        val outcome: String,
        val bends: Int = 0,
        val length: Int = 0,
        val says: String? = null,
    )

    data class Outcome(val drawing: DiagramDrawing, val lines: List<Routed>)

    /** Margins to try, widest first: when no way is found, the room kept around the boxes is narrowed. */
    private val MARGINS = listOf(MARGIN, MARGIN / 2, 3.0)

    /** Limits on the search: a larger grid, or a longer search, leaves the line as it was. */
    private const val MOST_GRID = 2_000_000L
    private const val MOST_STEPS = 2_000_000

    /**
     * Routes the asked lines (all of them when [only] is null) and leaves the rest of the drawing as it is.
     */
    fun route(drawing: DiagramDrawing, only: Set<String>? = null): Outcome {
        val byId = drawing.nodes.associateBy { it.id }
        val parents = drawing.nodes.mapNotNull { it.parent }.toSet()
        // Groups and boxes that hold children are not obstacles, so lines may pass through them.
        val solid = drawing.nodes.filter { it.kind != DiagramNodeKind.GROUP && it.id !in parents }
        var edges = drawing.edges.toMutableList()
        val skipped = mutableMapOf<String, String>()
        val candidates = edges.indices
            .filter { only == null || edges[it].id in only }
            .filter { at ->
                val edge = edges[at]
                val from = byId.getValue(edge.from)
                val to = byId.getValue(edge.to)
                when {
                    // Lines from a box to itself are skipped here and also left out of every board
                    // trace.
                    edge.from == edge.to ->
                        skipped[edge.id] = "it runs from a box to itself"
                    overlap(from, to) ->
                        skipped[edge.id] = "its two boxes lie on each other, so there is no gap to route through"
                    else -> return@filter true
                }
                false
            }
            // Shorter lines first.
            .sortedBy { at ->
                val from = byId.getValue(edges[at].from)
                val to = byId.getValue(edges[at].to)
                abs((from.x + from.w / 2.0) - (to.x + to.w / 2.0)) + abs((from.y + from.h / 2.0) - (to.y + to.h / 2.0))
            }

        val routing = candidates.toSet()
        val result = mutableMapOf<String, Routed>()
        for (at in candidates) routeOne(edges, byId, result, routing, solid, at)

        // The finished board is checked once: a line routed before the ones drawn after it may now overlap them
        // or run through a box, so it is routed again, knowing the board around it.
        val clashed = DiagramCheck.of(drawing.copy(edges = edges))
            .filter { it.kind == DiagramCheck.Kind.LINES_OVERLAP || it.kind == DiagramCheck.Kind.LINE_THROUGH_SHAPE }
            .flatMap { it.edges }
            .toSet()
        // Only lines routed in this call are retried; lines left unchanged or skipped keep their
        // shape.
        val retry = candidates.filter { edges[it].id in clashed && result[edges[it].id]?.outcome == ROUTED }
        for (at in retry) routeOne(edges, byId, result, routing, solid, at)

        // After everything is in place, because a label's box runs across the ways, and the ways only settle at the end.
        placeLabels(edges, candidates.filter { result[edges[it].id]?.outcome == ROUTED }, byId, solid)

        val lines = edges.indices.filter { only == null || edges[it].id in only }
            .map { at ->
                val id = drawing.edges[at].id
                result[id] ?: Routed(id, SKIPPED, says = skipped[id])
            }
        return Outcome(drawing.copy(edges = edges), lines)
    }

    private fun routeOne(
        edges: MutableList<DiagramLink>,
        byId: Map<String, DiagramShape>,
        result: MutableMap<String, Routed>,
        routing: Set<Int>,
        solid: List<DiagramShape>,
        at: Int,
    ) {
        val edge = edges[at]
        val from = byId.getValue(edge.from)
        val to = byId.getValue(edge.to)
        // The board holds lines outside this call, plus lines of this call that already have a
        // result. Lines still waiting their turn are left out, so their old shapes don't push this
        // line away.
        val drawn = routeOthers(edges, routing, result, byId, at)
        var points: List<Pair<Int, Int>>? = null
        for (margin in MARGINS) {
            points = search(from, to, solid, drawn, margin)
            if (points != null) break
        }
        if (points == null) {
            result[edge.id] = Routed(
                edge.id, UNCHANGED, says = "no way around the boxes was found; it is drawn as it was")
            return
        }
        // labelShare is cleared because the old share belonged to the old shape; placeLabels may
        // set a new one.
        edges[at] = edge.copy(routing = DiagramRouting.ORTHOGONAL, points = points, labelAt = null)
        val route = DiagramRoute.through(from, to, points)
        val trace = route.points!!
        val len = (1 until trace.size).sumOf {
            hypot(
                trace[it].first - trace[it - 1].first,
                trace[it].second - trace[it - 1].second,
            )
        }
        // Bends come from the count of inner corners of the traced path, which has two end points.
        result[edge.id] = Routed(edge.id, ROUTED, bends = trace.size - 2, length = len.toInt())
    }

    /**
     * Moves each routed line's label that stands on boxes, other labels or lines to the share of its line
     * where it stands on the fewest, if that is fewer than before.
     */
    private fun placeLabels(
        edges: MutableList<DiagramLink>,
        routed: List<Int>,
        byId: Map<String, DiagramShape>,
        solid: List<DiagramShape>,
    ) {
        // Every trace and every label box is worked out once; candidates are scored against them all.
        val active = edges.indices.filter { edges[it].from != edges[it].to }
        val traces = active.associateWith { routeOf(byId, edges[it]).trace }.toMutableMap()
        val drawn = active.filter { !edges[it].label.isNullOrBlank() }
            .associateWith { at ->
                val r = routeOf(byId, edges[at])
                val label = edges[at].label ?: ""
                boxAt(label, r.labelX, r.labelY)
            }.toMutableMap()

        for (at in routed) {
            val edge = edges[at]
            if (edge.label.isNullOrBlank()) continue
            val current = drawn[at] ?: continue
            val wrong = conflicts(solid, drawn, traces, at, current)
            // A label that stands on nothing is never moved.
            if (wrong == 0) continue
            val points = (routeOf(byId, edge).points) ?: continue
            val best = SHARES
                .map { share ->
                    val (x, y) = DiagramRoute.along(points, share)
                    val label = edge.label ?: ""
                    share to boxAt(label, x, y)
                }
                .minByOrNull { (_, b) -> conflicts(solid, drawn, traces, at, b) } ?: continue
            // The label moves only on a strict improvement, so ties keep its current place.
            if (conflicts(solid, drawn, traces, at, best.second) < wrong) {
                edges[at] = edge.copy(labelAt = best.first)
                drawn[at] = best.second
            }
        }
    }

    /** How many things a box stands on: boxes, other labels, and other lines that run through it. */
    private fun conflicts(
        solid: List<DiagramShape>,
        drawn: Map<Int, DoubleArray>,
        traces: Map<Int, List<Pair<Double, Double>>>,
        at: Int,
        sign: DoubleArray,
    ): Int {
        val onBoxes = solid.count { DiagramCheck.overlaps(sign, DiagramCheck.box(it, 0.0)) }
        val onLabels = drawn.count { (other, box) -> other != at && DiagramCheck.overlaps(sign, box) }
        val onLines = traces.count { (other, trace) -> other != at && DiagramCheck.through(trace, sign) != null }
        return onBoxes + onLabels + onLines
    }

    /** The label's box at the point, as wide as [DiagramSvg] measures the label. */
    private fun boxAt(label: String, x: Double, y: Double): DoubleArray {
        val half = DiagramSvg.labelHalfWidth(label)
        // The box is 16px tall and starts 9px above the label point.
        return doubleArrayOf(x - half, y - 9, x + half, y - 9 + 16.0)
    }

    /** An edge's route as drawn: its trace, points and label point. */
    private fun routeOf(byId: Map<String, DiagramShape>, edge: DiagramLink): DiagramRoute.Route =
        DiagramRoute.of(edge, byId.getValue(edge.from), byId.getValue(edge.to))

    /** The traces of the other lines on the board: those not being routed, and those routed so far. */
    private fun routeOthers(
        edges: List<DiagramLink>,
        routing: Set<Int>,
        result: Map<String, Routed>,
        byId: Map<String, DiagramShape>,
        except: Int,
    ): List<List<Pair<Double, Double>>> = edges.indices.filter { it != except && (it !in routing || edges[it].id in result) }
        .mapNotNull { at ->
            val edge = edges[at]
            if (edge.from == edge.to) null
            else DiagramRoute.of(edge, byId.getValue(edge.from), byId.getValue(edge.to)).trace
        }

    /** One way the line can come in on one side of a box. */
    private class Port(val rim: Pair<Double, Double>, val stub: Pair<Double, Double>, val side: Side, val cost: Double)

    /** Whether two boxes lie on each other. */
    private fun overlap(a: DiagramShape, b: DiagramShape): Boolean {
        val w = minOf(a.x + a.w, b.x + b.w) - maxOf(a.x, b.x)
        val h = minOf(a.y + a.h, b.y + b.h) - maxOf(a.y, b.y)
        return w > 0 && h > 0
    }

    /**
     * Where a line can leave or reach this box: rim points on the outline, spread along all four sides,
     * each with a stub just outside the margin.
     */
    private fun ports(node: DiagramShape, margin: Double, taken: List<Pair<Double, Double>>): List<Port> {
        val cx = node.x + node.w / 2.0
        val cy = node.y + node.h / 2.0
        return Side.entries.flatMap { side ->
            // The offsets along a side open only as wide as the side allows.
            val across = side.dx == 0
            val span = if (across) node.w.toDouble() else node.h.toDouble()
            val room = span / 2 - 12
            val offsets = when {
                // Five offsets are used only on sides of at least 120px. Each offset is kept more
                // than 12px from a corner, so narrow sides get three points or only the centre.
                room >= span / 3 && span >= 120 -> listOf(0.0, -span / 6, span / 6, -span / 3, span / 3)
                room >= span / 4 -> listOf(0.0, -span / 4, span / 4)
                else -> listOf(0.0)
            }
            offsets.map { offset ->
                val rim = if (across)
                    // A ray is cast from the centre out past the box, 1e6 units, so the rim point
                    // is found on the real outline even when the shape is not a rectangle.
                    DiagramOutline.borderFrom(node, cx + offset, cy, cx + offset, cy + side.dy * 1_000_000.0)
                else
                    DiagramOutline.borderFrom(node, cx, cy + offset, cx + side.dx * 1_000_000.0, cy + offset)
                val stub = when (side) {
                    Side.RIGHT -> (node.x + node.w + margin) to rim.second
                    Side.LEFT -> (node.x - margin) to rim.second
                    Side.DOWN -> rim.first to (node.y + node.h + margin)
                    Side.UP -> rim.first to (node.y - margin)
                }
                // A rim point another line already ends at costs extra; off-centre points cost a little more.
                val already = taken.any { abs(it.first - rim.first) < 2 && abs(it.second - rim.second) < 2 }
                // The off-centre charge is at most 8/3 (offset span/3), far below PORT_TAKEN, so
                // it only breaks ties between free ports.
                val cost = (if (already) PORT_TAKEN else 0.0) + abs(offset) / span * 8
                Port(rim, stub, side, cost)
            }
        }
    }

    /**
     * Finds the cheapest way between the boxes on a grid formed by the walls and the port stubs,
     * and returns its inner points, or null when there is none.
     */
    private fun search(
        from: DiagramShape,
        to: DiagramShape,
        solid: List<DiagramShape>,
        drawn: List<List<Pair<Double, Double>>>,
        margin: Double,
    ): List<Pair<Int, Int>>? {
        // Ends of the lines already drawn, so ports there cost extra.
        val ends = drawn.flatMap { listOf(it.first(), it.last()) }
        val starts = ports(from, margin, ends)
        val goals = ports(to, margin, ends)
        // The walls: boxes grown by the margin.
        val walls = solid.map { doubleArrayOf(it.x - margin, it.y - margin, it.x + it.w + margin, it.y + it.h + margin) }
        // The grid reaches a little past all the boxes.
        val lowX = solid.minOf { it.x } - margin * 4
        val highX = solid.maxOf { it.x + it.w } + margin * 4
        val lowY = solid.minOf { it.y } - margin * 4
        val highY = solid.maxOf { it.y + it.h } + margin * 4
        // Grid lines at the outer bounds, the walls and the stubs.
        val xs = sortedSetOf(lowX, highX)
        val ys = sortedSetOf(lowY, highY)
        for (w in walls) { xs += w[0]; xs += w[2]; ys += w[1]; ys += w[3] }
        for (p in starts + goals) { xs += p.stub.first; ys += p.stub.second }
        // One more line through the middle of every gap: that's where a line finds room.
        searchGaps(xs).forEach { xs += it }
        searchGaps(ys).forEach { ys += it }
        val gx = xs.toDoubleArray()
        val gy = ys.toDoubleArray()
        val width = gx.size
        val height = gy.size
        // The cost tables hold four states per cell, so the size is checked before they are
        // allocated. Past the limit the line is left as it was.
        if (width.toLong() * height > MOST_GRID) return null

        // What each grid edge costs is worked out once: blocked by a wall, lying on a drawn line,
        // or crossing drawn lines. An edge is filed under its left or top end.
        val cells = width * height
        val across = BooleanArray(cells); val down = BooleanArray(cells)
        val onAcross = BooleanArray(cells); val onDown = BooleanArray(cells)
        val crossesAcross = IntArray(cells); val crossesDown = IntArray(cells)
        for (b in walls) {
            val rows = searchBetween(gy, b[1], b[3])
            val cols = searchBetween(gx, b[0], b[2])
            // Walls are marked on grid edges whose midpoint lies strictly inside the grown box.
            // Edges along the wall outline stay open, so lines may run along the margin.
            for (i in (cols.first - 1).coerceAtLeast(0)..cols.last.coerceAtMost(width - 2))
                // The 0.01 tolerance keeps an edge that sits exactly on a wall's grid line from
                // counting as inside because of rounding.
                if ((gx[i] + gx[i + 1]) / 2 > b[0] + 0.01 && (gx[i] + gx[i + 1]) / 2 < b[2] - 0.01)
                    for (j in rows) across[i * height + j] = true
            for (j in (rows.first - 1).coerceAtLeast(0)..rows.last.coerceAtMost(height - 2))
                if ((gy[j] + gy[j + 1]) / 2 > b[1] + 0.01 && (gy[j] + gy[j + 1]) / 2 < b[3] - 0.01)
                    for (i in cols) down[i * height + j] = true
        }
        // Lines already drawn: grid edges lying on them, and grid edges crossing them.
        val touch = 3.0
        for ((c, d) in drawn.flatMap { it.zipWithNext() }) {
            val horizontal = abs(c.second - d.second) < 0.5
            val vertical = abs(c.first - d.first) < 0.5
            when {
                horizontal -> {
                    val y = c.second
                    // Every grid row within touch (3px) of a drawn horizontal run is marked as
                    // lying on it, so a near-parallel path a pixel or two off still pays OVERLAP.
                    val span = searchBetween(gy, y - touch, y + touch).first ..
                        searchBetween(gy, y - touch, y + touch).last
                    for (j in span) {
                        val cols = searchBetween(gx, minOf(c.first, d.first), maxOf(c.first, d.first))
                        for (i in (cols.first - 1).coerceAtLeast(0)..cols.last.coerceAtMost(width - 2)) {
                            val overlap = minOf(maxOf(c.first, d.first), gx[i + 1]) - maxOf(minOf(c.first, d.first), gx[i])
                            // An overlap of 1px or less is only a shared end point, not a shared
                            // stretch, so it does not count.
                            if (overlap > 1.0) onAcross[i * height + j] = true
                        }
                    }
                    // Grid edges running across this line count a crossing.
                    val nearer = searchIndexOf(gy, y)
                    // Finds the grid row at or just above the drawn run. A vertical grid edge from
                    // that row to the next one crosses the run and gets one crossing counted.
                    val k = if (abs(gy[nearer] - y) < 0.5) nearer
                    else searchBetween(gy, Double.NEGATIVE_INFINITY, y).last
                    // A run at or beyond the last row has no vertical grid edge across it, so
                    // nothing is counted.
                    if (k in 0..<height - 1 && gy[k] <= y + 0.5 && gy[k + 1] > y)
                        for (i in searchBetween(gx, minOf(c.first, d.first), maxOf(c.first, d.first)))
                            crossesDown[i * height + k]++
                }
                vertical -> {
                    val x = c.first
                    for (i in searchBetween(gx, x - touch, x + touch)) {
                        val rows = searchBetween(gy, minOf(c.second, d.second), maxOf(c.second, d.second))
                        for (j in (rows.first - 1).coerceAtLeast(0)..rows.last.coerceAtMost(height - 2)) {
                            val overlap = minOf(maxOf(c.second, d.second), gy[j + 1]) - maxOf(minOf(c.second, d.second), gy[j])
                            if (overlap > 1.0) onDown[i * height + j] = true
                        }
                    }
                    val nearer = searchIndexOf(gx, x)
                    val k = if (abs(gx[nearer] - x) < 0.5) nearer
                    else searchBetween(gx, Double.NEGATIVE_INFINITY, x).last
                    if (k in 0..<width - 1 && gx[k] <= x + 0.5 && gx[k + 1] > x)
                        for (j in searchBetween(gy, minOf(c.second, d.second), maxOf(c.second, d.second)))
                            crossesAcross[k * height + j]++
                }
                else -> // a slanted run: check every grid edge near it
                    for (i in searchBetween(gx, minOf(c.first, d.first) - 1, maxOf(c.first, d.first) + 1))
                        for (j in searchBetween(gy, minOf(c.second, d.second) - 1, maxOf(c.second, d.second) + 1)) {
                            if (i + 1 < width && DiagramCheck.crossings(
                                    listOf(gx[i] to gy[j], gx[i + 1] to gy[j]),
                                    listOf(c, d),
                                ).isNotEmpty()
                            ) crossesAcross[i * height + j]++
                            if (j + 1 < height && DiagramCheck.crossings(
                                    listOf(gx[i] to gy[j], gx[i] to gy[j + 1]),
                                    listOf(c, d),
                                ).isNotEmpty()
                            ) crossesDown[i * height + j]++
                        }
            }
        }
        // Goal ports filed under the grid cell of their stub.
        val goalByNode = goals.groupBy { goal ->
            searchIndexOf(gx, goal.stub.first) * height + searchIndexOf(gy, goal.stub.second)
        }
        val sides = Side.entries
        val dist = DoubleArray(cells * 4) { Double.MAX_VALUE }
        val parent = IntArray(cells * 4) { -1 }

        val openedBy = HashMap<Int, Port>()
        val arrivedBy = HashMap<Int, Port>()
        val open = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        for (s in starts) {
            val i = searchIndexOf(gx, s.stub.first); val j = searchIndexOf(gy, s.stub.second)
            // A start stub that falls inside another grown box cannot start a path, so that port
            // is dropped here.
            if (searchInside(walls, gx, gy, i, j)) continue
            val key = searchKey(height, i, j, s.side.ordinal)
            // Two ports can snap to the same cell and heading; only the cheaper one is kept as the
            // opener for that key.
            if (s.cost < dist[key]) {
                dist[key] = s.cost
                openedBy[key] = s
                open += (s.cost + searchGuess(goals, gx, gy, i, j)) to key
            }
        }
        var end = -1
        var reached = Double.MAX_VALUE
        var steps = 0
        while (open.isNotEmpty()) {
            val (prio, key) = open.poll()
            // Nothing left in the queue can beat the cheapest complete route seen already.
            if (prio >= reached || ++steps > MOST_STEPS) break
            val cost = dist[key]
            // The low two bits are the Side ordinal the search arrived with, so the same cell
            // reached heading two ways keeps two separate costs and bends are priced correctly.
            val d = key and 3
            val cell = key shr 2
            val i = cell / height
            val j = cell % height
            // A key can be queued more than once; when its stored cost has since dropped, this
            // older entry is out of date and is skipped instead of being expanded again.
            if (prio - searchGuess(goals, gx, gy, i, j) > cost + 1e-6) continue // left behind
            // A goal is reached heading into its box; heading out of its side does not count, a turn costs a bend.
            goalByNode[cell]?.forEach { goal ->
                val must = sides[(goal.side.ordinal + 2) % 4]
                val turn = when (sides[d]) {
                    must -> 0.0
                    goal.side -> return@forEach
                    else -> BEND
                }
                val total = cost + turn + goal.cost
                if (total < reached) { reached = total; end = key; arrivedBy[key] = goal }
            }
            for (nd in 0..3) {
                // (d + 2) % 4 is the opposite heading, because Side lists the four directions in
                // turn: RIGHT, DOWN, LEFT, UP.
                if (nd == (d + 2) % 4) continue // no U-turns
                val side = sides[nd]
                val ni = i + side.dx
                val nj = j + side.dy
                if (ni !in 0..<width || nj !in 0..<height) continue
                // A wall blocks the step; lying on a drawn line or crossing one adds to its cost.
                val weight = searchExtra(
                    height, across, onAcross, crossesAcross, down, onDown, crossesDown, i, j, side,
                ) ?: continue
                // A step costs its length in pixels, plus any overlap or crossing price, plus BEND
                // when the heading changes.
                val next = cost + abs(gx[ni] - gx[i]) + abs(gy[nj] - gy[j]) + weight + (if (nd == d) 0.0 else BEND)
                val neighbor = searchKey(height, ni, nj, nd)
                if (next < dist[neighbor]) {
                    dist[neighbor] = next
                    parent[neighbor] = key
                    open += (next + searchGuess(goals, gx, gy, ni, nj)) to neighbor
                }
            }
        }
        if (end < 0) return null

        val cellChain = mutableListOf<Pair<Double, Double>>()
        var first = end
        var k = end
        // Follows parent links back to a start key, which has parent -1. The last key visited is
        // the start whose port was stored in openedBy.
        while (k >= 0) { cellChain += gx[(k shr 2) / height] to gy[(k shr 2) % height]; first = k; k = parent[k] }
        cellChain.reverse()
        // The path runs from the start port's rim point through the grid to the goal port's rim point.
        val leave = openedBy[first] ?: return null
        val arrive = arrivedBy[end] ?: return null
        val byGrid = listOf(leave.rim) + cellChain + listOf(arrive.rim)
        val run = DiagramRoute.straightened(byGrid)
        // Only the inner points are kept; with none, the middle of the line stands in.
        val spine = run.drop(1).dropLast(1)
        // When straightening leaves only the two rim points, one midpoint is returned, so the line
        // still has at least one inner point.
        val interior = spine.ifEmpty { listOf(((run.first().first + run.last().first) / 2) to ((run.first().second + run.last().second) / 2)) }
        // Points are rounded to whole pixels, because the stored route holds Int pairs.
        return interior.map { (x, y) -> Math.round(x).toInt() to Math.round(y).toInt() }
    }

    private enum class Side(val dx: Int, val dy: Int) {
        RIGHT(1, 0), DOWN(0, 1), LEFT(-1, 0), UP(0, -1)
    }

    /** Points halfway between neighbouring values, where no value already lies within 1. */
    private fun searchGaps(values: TreeSet<Double>): List<Double> =
        values.zipWithNext { a, b -> (a + b) / 2 }.filter { gap -> values.none { abs(it - gap) < 1.0 } }

    /** The index of [value], or of the nearest value when it is missing. */
    private fun searchIndexOf(values: DoubleArray, value: Double): Int {
        val at = values.binarySearch(value)
        if (at >= 0) return at
        val i = -at - 1
        return when {
            i == 0 -> 0
            i >= values.size -> values.size - 1
            // On a tie between the two neighbours, the lower index wins.
            value - values[i - 1] <= values[i] - value -> i - 1
            else -> i
        }
    }

    /** Indices strictly between [low] and [high]. */
    private fun searchBetween(values: DoubleArray, low: Double, high: Double): IntRange {
        val a = values.binarySearch(low)
        var from = if (a >= 0) a + 1 else -a - 1
        val b = values.binarySearch(high)
        var to = if (b >= 0) b - 1 else -b - 2
        // Moves the bounds inward so that values equal to low or high are left out. An empty range
        // comes back as from > to.
        while (from <= to && values[from] <= low) from++
        while (to >= from && values[to] >= high) to--
        return from..to
    }

    /**
     * What the edge tables say about a step from cell ([i], [j]) toward [side]:
     * null when a wall blocks it, otherwise the extra cost of lying on a drawn line and of its crossings.
     */
    private fun searchExtra(
        height: Int,
        across: BooleanArray, onAcross: BooleanArray, acrossCrossings: IntArray,
        down: BooleanArray, onDown: BooleanArray, downCrossings: IntArray,
        i: Int, j: Int, side: Side,
    ): Double? {
        // Grid edges are stored under their left or top cell, so steps LEFT or UP read the entry
        // of the neighbour at i - 1 or j - 1. The bounds check before this call keeps those
        // indices from going below zero.
        val edge = when (side) {
            Side.RIGHT -> i * height + j to true
            Side.LEFT -> (i - 1) * height + j to true
            Side.DOWN -> i * height + j to false
            Side.UP -> i * height + (j - 1) to false
        }
        return if (edge.second) {
            if (across[edge.first]) null else (if (onAcross[edge.first]) OVERLAP else 0.0) + acrossCrossings[edge.first] * CROSS
        } else {
            if (down[edge.first]) null else (if (onDown[edge.first]) OVERLAP else 0.0) + downCrossings[edge.first] * CROSS
        }
    }

    private fun searchInside(walls: List<DoubleArray>, gx: DoubleArray, gy: DoubleArray, i: Int, j: Int): Boolean =
        walls.any { b ->
            gx[i] > b[0] + 0.01 && gx[i] < b[2] - 0.01 && gy[j] > b[1] + 0.01 && gy[j] < b[3] - 0.01
        }

    /** The Manhattan distance to the nearest goal: never above what it costs to get there. */
    private fun searchGuess(goals: List<Port>, gx: DoubleArray, gy: DoubleArray, i: Int, j: Int): Double =
        goals.minOf { abs(gx[i] - it.stub.first) + abs(gy[j] - it.stub.second) }

    /**
     * A state key packs the grid cell and the heading: cell * 4 + heading, with the heading in the
     * low two bits. With height 10, cell (3, 2) heading DOWN (1) gives ((3 * 10 + 2) shl 2) or 1 =
     * 129; the search undoes this with key and 3 and key shr 2.
     */
    private fun searchKey(height: Int, i: Int, j: Int, dir: Int): Int = ((i * height + j) shl 2) or dir

}

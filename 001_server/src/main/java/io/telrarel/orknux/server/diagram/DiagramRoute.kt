package io.telrarel.orknux.server.diagram

import java.util.Locale

/**
 * Works out where a link between two shapes is drawn: its SVG path, where its label sits and the
 * points it traces.
 */
object DiagramRoute {

    data class Route(
        val d: String,
        val labelX: Double,
        val labelY: Double,
        /**
         * The polyline the path was drawn from. `null` for curved routes, whose trace is sampled
         * back out of [d].
         */
        val points: List<Pair<Double, Double>>? = null,
    ) {
        /** The sampled path of this route, however it was drawn. */
        val trace: List<Pair<Double, Double>>
            get() = points ?: curve(d)
    }

    /** Route [edge] between [from] and [to], placing its label at the edge's own share when it has one. */
    fun of(edge: DiagramLink, from: DiagramShape, to: DiagramShape): Route {
        val route = if (edge.routed) {
            through(from, to, edge.points, edge.labelAt)
        } else if (edge.points.isNotEmpty()) {
            bent(
                from, to, edge.routing, edge.points, edge.fromSide, edge.toSide,
                edge.labelAt, edge.fromAt, edge.toAt,
            )
        } else {
            of(from, to, edge.routing, edge.fromSide, edge.toSide, edge.fromAt, edge.toAt)
        }
        // Re-placing the label along the trace makes an explicit share behave the same for curved
        // routes, whose label the builders otherwise put at the curve's middle.
        edge.labelAt?.let { at ->
            val (x, y) = along(route.trace, at)
            return route.copy(labelX = x, labelY = y)
        }
        return route
    }

    /** Flatten an SVG path into the points actually traced, line points and curve samples alike. */
    private fun curve(d: String): List<Pair<Double, Double>> {
        // The pattern reads plain decimals only, matching what f writes; exponent notation would
        // be split into wrong numbers.
        val n = Regex("-?\\d+(?:\\.\\d+)?").findAll(d).map { it.value.toDouble() }.toList()
        // Paths without a cubic, or too short to hold one, are read as a polyline of their
        // coordinate pairs; an odd number left over is dropped.
        if (!d.contains(" C ") || n.size < 8) {
            return n.chunked(2).filter { it.size == 2 }.map { it[0] to it[1] }
        }
        val out = mutableListOf(n[0] to n[1])
        var i = 2
        while (i + 6 <= n.size) {
            val p0 = out.last()
            val x1 = n[i]; val y1 = n[i + 1]
            val x2 = n[i + 2]; val y2 = n[i + 3]
            val x3 = n[i + 4]; val y3 = n[i + 5]
            // Each cubic is sampled at 24 evenly spaced values of t, starting from the previous
            // end point, so the curve's own start is not added twice.
            for (s in 1..CURVE_STEPS) {
                val t = s.toDouble() / CURVE_STEPS
                val mt = 1 - t
                out.add(
                    Pair(
                        mt * mt * mt * p0.first + 3 * mt * mt * t * x1 + 3 * mt * t * t * x2 + t * t * t * x3,
                        mt * mt * mt * p0.second + 3 * mt * mt * t * y1 + 3 * mt * t * t * y2 + t * t * t * y3,
                    ),
                )
            }
            i += 6
        }
        return out
    }

    private const val CURVE_STEPS = 24

    /**
     * Route a link through bend points the user placed. Straight and orthogonal routings join the
     * points with rounded corners; a curved routing draws a smooth cubic through them, leaving each
     * pinned end square to its side.
     */
    fun bent(
        from: DiagramShape,
        to: DiagramShape,
        routing: DiagramRouting,
        bends: List<Pair<Int, Int>>,
        fromSide: DiagramSide? = null,
        toSide: DiagramSide? = null,
        labelAt: Double? = null,
        fromAt: Double? = null,
        toAt: Double? = null,
    ): Route {
        val interior = bends.map { it.first.toDouble() to it.second.toDouble() }
        // interior.first() throws on an empty list; of only calls this branch when points is
        // non-empty.
        val (fax, fay) = aim(from, fromSide, fromAt, interior.first().first, interior.first().second)
        val (tax, tay) = aim(to, toSide, toAt, interior.last().first, interior.last().second)
        val p = listOf(DiagramOutline.border(from, fax, fay)) + interior +
            listOf(DiagramOutline.border(to, tax, tay))

        if (routing != DiagramRouting.CURVED) {
            // The label goes on the midpoint of the longest segment, with the first one winning on
            // a tie, unless an explicit share is given.
            var win = 1
            var worst = -1.0
            for (i in 1 until p.size) {
                val len = Math.hypot(p[i].first - p[i - 1].first, p[i].second - p[i - 1].second)
                if (len > worst) {
                    worst = len
                    win = i
                }
            }
            val (lx, ly) = labelAt?.let { along(p, it) }
                ?: (((p[win - 1].first + p[win].first) / 2) to ((p[win - 1].second + p[win].second) / 2))
            return Route(jumped(p, emptyList()), lx, ly, p)
        }

        // A curved link bends each segment toward the next, and only the two ends follow their side.
        // A user-placed point is a bend the arc passes through on its way.
        val outFrom = outOf(from, fromSide)
        val outTo = outOf(to, toSide)
        val d = StringBuilder("M ${f(p[0].first)} ${f(p[0].second)}")
        val mids = mutableListOf<Pair<Double, Double>>()
        for (i in 0 until p.size - 1) {
            val a = p[i]
            val b = p[i + 1]
            val before = if (i == 0) null else p[i - 1]
            val after = if (i + 2 < p.size) p[i + 2] else null
            // Catmull-Rom style handles: the tangent at a is parallel to the chord from the
            // previous point to b, with one sixth of its length, so consecutive cubics join
            // smoothly.
            val c1 = before?.let { Pair(a.first + (b.first - it.first) / 6, a.second + (b.second - it.second) / 6) }
                ?: outFrom?.let { bend(a.first, a.second, it, b) }
                ?: Pair(a.first + (b.first - a.first) / 6, a.second + (b.second - a.second) / 6)
            val c2 = after?.let { Pair(b.first - (it.first - a.first) / 6, b.second - (it.second - a.second) / 6) }
                ?: outTo?.let { bend(b.first, b.second, it, a) }
                ?: Pair(b.first - (b.first - a.first) / 6, b.second - (b.second - a.second) / 6)
            d.append(
                " C ${f(c1.first)} ${f(c1.second)} ${f(c2.first)} ${f(c2.second)} ${f(b.first)} ${f(b.second)}",
            )
            mids.add(
                Pair(
                    (a.first + 3 * c1.first + 3 * c2.first + b.first) / 8,
                    (a.second + 3 * c1.second + 3 * c2.second + b.second) / 8,
                ),
            )
        }
        // With an even number of segments the label sits on the middle point, otherwise on the
        // midpoint of the middle segment's curve.
        val n = p.size - 1
        // With n = 4 segments the label sits on the point p[2]; with n = 3 it sits on the middle
        // curve's t = 0.5 point, mids[1].
        val (lx, ly) = if (n % 2 == 0) p[n / 2] else mids[(n - 1) / 2]
        return Route(d.toString(), lx, ly)
    }

    /**
     * Steer a port from its default target to a point on its side, so the route leaves square to
     * the edge. Offsets are fractions of the width or height, measured from the side's middle;
     * without one the end aims far out from the side's centre.
     */
    private fun aim(
        s: DiagramShape,
        side: DiagramSide?,
        at: Double?,
        tx: Double,
        ty: Double,
    ): Pair<Double, Double> {
        val cx = s.x + s.w / 2.0
        val cy = s.y + s.h / 2.0
        // Aiming a million units out makes the border hit come out effectively straight along the
        // axis from the centre, whatever the box size.
        val far = 1_000_000.0
        // at runs from 0 to 1 along the side; shifting by 0.5 measures from the middle, so 0.25 on
        // a 200-wide top side gives an x offset of −50.
        val f = at?.let { it - 0.5 }
        val (dx, dy) = when (side) {
            null -> return Pair(tx, ty)
            DiagramSide.TOP -> if (f != null) Pair(f * s.w, -s.h / 2.0) else Pair(0.0, -far)
            DiagramSide.BOTTOM -> if (f != null) Pair(f * s.w, s.h / 2.0) else Pair(0.0, far)
            DiagramSide.LEFT -> if (f != null) Pair(-s.w / 2.0, f * s.h) else Pair(-far, 0.0)
            DiagramSide.RIGHT -> if (f != null) Pair(s.w / 2.0, f * s.h) else Pair(far, 0.0)
        }
        // The offset is turned before the centre is added back, so a pinned point stays on the
        // same side of a rotated shape.
        val (rx, ry) = s.rotation?.let { DiagramOutline.turned(dx, dy, it) } ?: Pair(dx, dy)
        return Pair(cx + rx, cy + ry)
    }

    /** The unit direction a link leaves a side by, turned with the shape; `null` without a side. */
    private fun outOf(s: DiagramShape, side: DiagramSide?): Pair<Double, Double>? {
        val (dx, dy) = when (side) {
            null -> return null
            DiagramSide.TOP -> Pair(0.0, -1.0)
            DiagramSide.BOTTOM -> Pair(0.0, 1.0)
            DiagramSide.LEFT -> Pair(-1.0, 0.0)
            DiagramSide.RIGHT -> Pair(1.0, 0.0)
        }
        return s.rotation?.let { DiagramOutline.turned(dx, dy, it) } ?: Pair(dx, dy)
    }

    /**
     * Depart a pinned end square to its side, then turn toward the other end. The lead-out grows
     * with how far behind the side the other end sits.
     */
    private fun bend(x: Double, y: Double, out: Pair<Double, Double>, o: Pair<Double, Double>): Pair<Double, Double> {
        val dx = o.first - x
        val dy = o.second - y
        val dist = Math.hypot(dx, dy)
        val along = dx * out.first + dy * out.second
        val lead = if (along >= 0) {
            // Ahead of the side: half the forward distance, but at least BEND or half the chord,
            // whichever is smaller.
            maxOf(along / 2, minOf(BEND.toDouble(), dist / 2))
        } else {
            // The other end is behind this side, so the curve has to swing out further before it
            // can come back round, capped at the chord length.
            minOf(dist, BEND + kotlin.math.sqrt(-along) * 4)
        }
        return Pair(x + out.first * lead, y + out.second * lead)
    }

    private fun curved(
        x1: Double,
        y1: Double,
        c1: Pair<Double, Double>,
        c2: Pair<Double, Double>,
        x2: Double,
        y2: Double,
    ): Route {
        val d = "M ${f(x1)} ${f(y1)} C ${f(c1.first)} ${f(c1.second)} ${f(c2.first)} ${f(c2.second)} ${f(x2)} ${f(y2)}"
        // The curve's own midpoint at t = 0.5, so the label sits on the line, not the chord.
        val lx = (x1 + 3 * c1.first + 3 * c2.first + x2) / 8
        val ly = (y1 + 3 * c1.second + 3 * c2.second + y2) / 8
        return Route(d, lx, ly)
    }

    fun of(
        from: DiagramShape,
        to: DiagramShape,
        routing: DiagramRouting,
        fromSide: DiagramSide? = null,
        toSide: DiagramSide? = null,
        fromAt: Double? = null,
        toAt: Double? = null,
    ): Route {
        val ax = from.x + from.w / 2.0
        val ay = from.y + from.h / 2.0
        val bx = to.x + to.w / 2.0
        val by = to.y + to.h / 2.0
        if (routing == DiagramRouting.STRAIGHT) {
            val (sx, sy) = aim(from, fromSide, fromAt, bx, by)
            val (ex, ey) = aim(to, toSide, toAt, ax, ay)
            val (x1, y1) = DiagramOutline.border(from, sx, sy)
            val (x2, y2) = DiagramOutline.border(to, ex, ey)
            val path = "M ${f(x1)} ${f(y1)} L ${f(x2)} ${f(y2)}"
            return Route(path, (x1 + x2) / 2, (y1 + y2) / 2, listOf(x1 to y1, x2 to y2))
        }
        // A positive gx or gy is the clear gap between the boxes on that axis; the larger gap
        // picks the main direction, and horizontal wins a tie.
        val gx = maxOf(to.x - (from.x + from.w), from.x - (to.x + to.w))
        val gy = maxOf(to.y - (from.y + from.h), from.y - (to.y + to.h))
        val far = 1_000_000.0
        val horizontal = gx >= gy
        if (routing == DiagramRouting.ORTHOGONAL && (fromSide != null || toSide != null)) {
            // Held to the sides: the chain leaves each end at right angles, so it may bend more than
            // once and the label rides its longest portion.
            val dir = if (horizontal) (if (bx >= ax) 1.0 else -1.0) else (if (by >= ay) 1.0 else -1.0)
            val out = if (horizontal) Pair(dir, 0.0) else Pair(0.0, dir)
            val (sx, sy) = aim(from, fromSide, fromAt, ax + out.first * far, ay + out.second * far)
            val (ex, ey) = aim(to, toSide, toAt, bx - out.first * far, by - out.second * far)
            val start = DiagramOutline.border(from, sx, sy)
            val end = DiagramOutline.border(to, ex, ey)
            val s = Box(ax, ay, from.w / 2.0, from.h / 2.0)
            val t = Box(bx, by, to.w / 2.0, to.h / 2.0)
            val startOut = outOf(from, fromSide)?.let { axisOf(it) } ?: out
            val endOut = outOf(to, toSide)?.let { axisOf(it) } ?: Pair(-out.first, -out.second)
            // squared may produce collinear or repeated points, such as a stub that ends on a
            // turn; straightening merges them before the longest run is chosen for the label.
            val pts = straightened(squared(s, t, start, startOut, end, endOut))
            var win = 1
            var worst = -1.0
            for (i in 1 until pts.size) {
                val len = Math.hypot(pts[i].first - pts[i - 1].first, pts[i].second - pts[i - 1].second)
                if (len > worst) {
                    worst = len
                    win = i
                }
            }
            val lx = (pts[win - 1].first + pts[win].first) / 2
            val ly = (pts[win - 1].second + pts[win].second) / 2
            return Route(jumped(pts, emptyList()), lx, ly, pts)
        }
        if (horizontal) {
            val dir = if (bx >= ax) 1 else -1
            // Each end aims far out toward the other, or at its pinned side when it has one.
            val (sx, sy) = aim(from, fromSide, fromAt, ax + dir * far, ay)
            val (ex, ey) = aim(to, toSide, toAt, bx - dir * far, by)
            val (x1, y1) = DiagramOutline.border(from, sx, sy)
            val (x2, y2) = DiagramOutline.border(to, ex, ey)
            val mx = (x1 + x2) / 2
            if (routing != DiagramRouting.ORTHOGONAL) {
                val c1 = outOf(from, fromSide)?.let { bend(x1, y1, it, Pair(x2, y2)) } ?: Pair(mx, y1)
                val c2 = outOf(to, toSide)?.let { bend(x2, y2, it, Pair(x1, y1)) } ?: Pair(mx, y2)
                return curved(x1, y1, c1, c2, x2, y2)
            }
            // End points less than half a pixel apart in y are drawn as one straight run instead
            // of a zero-height dogleg.
            val pts: List<Pair<Double, Double>> = if (kotlin.math.abs(y1 - y2) < 0.5) {
                listOf(x1 to y1, x2 to y2)
            } else {
                listOf(x1 to y1, mx to y1, mx to y2, x2 to y2)
            }
            return Route(jumped(pts, emptyList()), mx, (y1 + y2) / 2, pts)
        } else {
            val dir = if (by >= ay) 1 else -1
            val (sx, sy) = aim(from, fromSide, fromAt, ax, ay + dir * far)
            val (ex, ey) = aim(to, toSide, toAt, bx, by - dir * far)
            val (x1, y1) = DiagramOutline.border(from, sx, sy)
            val (x2, y2) = DiagramOutline.border(to, ex, ey)
            val my = (y1 + y2) / 2
            if (routing != DiagramRouting.ORTHOGONAL) {
                val c1 = outOf(from, fromSide)?.let { bend(x1, y1, it, Pair(x2, y2)) } ?: Pair(x1, my)
                val c2 = outOf(to, toSide)?.let { bend(x2, y2, it, Pair(x1, y1)) } ?: Pair(x2, my)
                return curved(x1, y1, c1, c2, x2, y2)
            }
            val pts: List<Pair<Double, Double>> = if (kotlin.math.abs(x1 - x2) < 0.5) {
                listOf(x1 to y1, x2 to y2)
            } else {
                listOf(x1 to y1, x1 to my, x2 to my, x2 to y2)
            }
            return Route(jumped(pts, emptyList()), (x1 + x2) / 2, my, pts)
        }
    }

    /** Snap a leaving direction to the nearer axis as a unit step. */
    private fun axisOf(o: Pair<Double, Double>): Pair<Double, Double> =
        if (Math.abs(o.first) >= Math.abs(o.second)) Pair(if (o.first < 0) -1.0 else 1.0, 0.0)
        else Pair(0.0, if (o.second < 0) -1.0 else 1.0)

    /** Transpose a route so a vertical leg can be drawn by the same argument that draws a horizontal one. */
    private fun flipped(p: Pair<Double, Double>): Pair<Double, Double> = p.second to p.first

    /**
     * Lay an orthogonal path from [from], leaving along [fo], to [to], entering along [to_], keeping
     * the legs clear of both boxes.
     */
    private fun squared(
        s: Box,
        t: Box,
        from: Pair<Double, Double>,
        fo: Pair<Double, Double>,
        to: Pair<Double, Double>,
        to_: Pair<Double, Double>,
    ): List<Pair<Double, Double>> {
        // A vertical leaving leg is the horizontal rule with both axes swapped.
        if (fo.first == 0.0) return squared(
            Box(s.cy, s.cx, s.hh, s.hw), Box(t.cy, t.cx, t.hh, t.hw),
            flipped(from), flipped(fo), flipped(to), flipped(to_),
        ).map { flipped(it) }
        // q1 ignores fo.second because the flip above guarantees that fo is horizontal by this
        // point.
        val q1 = from.first + fo.first * STUB to from.second
        val q2 = to.first + to_.first * STUB to to.second + to_.second * STUB

        // The end leaves at right angles to the start: one corner when both legs have room.
        if (to_.first == 0.0) {
            val xm = to.first to from.second
            // Both legs of the single corner have to run at least ROOM forward in their own
            // leaving directions; otherwise the route detours out through both stubs.
            val derived = (xm.first - from.first) * fo.first >= ROOM &&
                (xm.second - to.second) * to_.second >= ROOM
            if (derived) return listOf(from, xm, to)
            return listOf(from, q1, q1.first to q2.second, q2, to)
        }

        // Opposite directions: meet halfway when there is room, otherwise run out of both stubs and
        // cross over through the gap between the boxes.
        if (to_.first == -fo.first) {
            // This is the gap measured along the leaving direction; if it is negative, the end
            // sits behind the start.
            val gap = (to.first - from.first) * fo.first
            if (gap >= ROOM) {
                val mx = (from.first + to.first) / 2
                return listOf(from, mx to from.second, mx to to.second, to)
            }
            val corridor = between(s, t)
            return listOf(from, q1, q1.first to corridor, q2.first to corridor, q2, to)
        }

        // Both ends leave the same way: turn beyond the farther stub, detouring round a box the
        // run would otherwise cross.
        val ox = if (fo.first > 0) maxOf(q1.first, q2.first) else minOf(q1.first, q2.first)
        if (crosses(t, from.second, from.first, ox)) {
            val oy = around(t, from.second)
            return listOf(from, q1, q1.first to oy, ox to oy, ox to to.second, to)
        }
        if (crosses(s, to.second, to.first, ox)) {
            val oy = around(s, to.second)
            return listOf(from, ox to from.second, ox to oy, q2.first to oy, q2, to)
        }
        return listOf(from, ox to from.second, ox to to.second, to)
    }

    private data class Box(val cx: Double, val cy: Double, val hw: Double, val hh: Double)

    private fun crosses(b: Box, y: Double, x: Double, ox: Double): Boolean =
        y > b.cy - b.hh && y < b.cy + b.hh &&
            maxOf(x, ox) > b.cx - b.hw && minOf(x, ox) < b.cx + b.hw

    private fun around(b: Box, y: Double): Double =
        if (y < b.cy) b.cy - b.hh - STUB else b.cy + b.hh + STUB

    private fun between(s: Box, t: Box): Double = when {
        (t.cy - t.hh) - (s.cy + s.hh) >= ROOM -> (s.cy + s.hh + (t.cy - t.hh)) / 2
        (s.cy - s.hh) - (t.cy + t.hh) >= ROOM -> (t.cy + t.hh + (s.cy - s.hh)) / 2
        else -> maxOf(s.cy + s.hh, t.cy + t.hh) + STUB
    }

    /**
     * The point on [node]'s outline that a link bound for [toward] leaves from, together with the
     * turn point it needs to reach [toward] squarely, or `null` when it needs none.
     */
    fun leave(node: DiagramShape, toward: Pair<Double, Double>): Pair<Pair<Double, Double>, Pair<Double, Double>?> {
        val (ox, oy) = toward
        val x = node.x.toDouble()
        val r = node.x + node.w.toDouble()
        val t = node.y.toDouble()
        val b = node.y + node.h.toDouble()
        val cx = node.x + node.w / 2.0
        val cy = node.y + node.h / 2.0
        val far = 1_000_000.0
        // Keep the target's line when the box is unrotated and the line clears the side insets;
        // otherwise fall back to the middle.
        fun along(at: Double, low: Double, high: Double, middle: Double): Double =
            if (node.rotation == null && at >= low + SIDE_INSET && at <= high - SIDE_INSET) at else middle
        // The target lies straight above or below the box, within its width, so the wire leaves
        // through the top or bottom.
        return if (x <= ox && ox <= r && (oy < t || oy > b)) {
            val down = oy > b
            // A wire that leaves within a pixel of the target's line needs no jog.
            val at = along(ox, x, r, cx)
            val p = DiagramOutline.borderFrom(node, at, cy, at, if (down) cy + far else cy - far)
            // The jog point keeps the leaving x and takes the target's y, so the wire turns once
            // to run level into the target.
            p to if (kotlin.math.abs(at - ox) < 1.0) null else at to oy
        } else if (t <= oy && oy <= b && (ox < x || ox > r)) {
            val east = ox > r
            val at = along(oy, t, b, cy)
            val p = DiagramOutline.borderFrom(node, cx, at, if (east) cx + far else cx - far, at)
            p to if (kotlin.math.abs(at - oy) < 1.0) null else ox to at
        } else {
            val dx = ox - cx
            val dy = oy - cy
            // Dividing by width and height compares the offsets in proportion to the box's shape;
            // maxOf(…, 1) avoids dividing by zero for a box of zero width or height.
            if (kotlin.math.abs(dx) / maxOf(node.w, 1) >= kotlin.math.abs(dy) / maxOf(node.h, 1)) {
                val p = DiagramOutline.border(node, if (dx > 0) cx + far else cx - far, cy)
                // For a diagonal target the wire leaves the side centre and turns once at the
                // target's line, so it always gets a corner.
                p to (ox to p.second)
            } else {
                val p = DiagramOutline.border(node, cx, if (dy > 0) cy + far else cy - far)
                p to (p.first to oy)
            }
        }
    }

    /**
     * Route a wire through corners the user placed. Every corner is kept; each end leaves its node
     * square, with one extra turn when it cannot reach the nearest corner straight.
     */
    fun through(
        from: DiagramShape,
        to: DiagramShape,
        corners: List<Pair<Int, Int>>,
        labelAt: Double? = null,
    ): Route {
        val mid = corners.map { it.first.toDouble() to it.second.toDouble() }
        // mid.first() and mid.last() throw on an empty list, so corners must hold at least one
        // point. of only calls this when routed is set, and the caller must make sure corners is
        // non-empty then.
        val (first, leftTo) = leave(from, mid.first())
        val (last, arriveFrom) = leave(to, mid.last())
        val pts = buildList {
            add(first)
            leftTo?.let { add(it) }
            addAll(mid)
            arriveFrom?.let { add(it) }
            add(last)
        }
        // The optional jog points can repeat or line up with a user corner; straightening them
        // away stops them showing as spurious bends.
        val p = straightened(pts)
        var win = 1
        var worst = -1.0
        for (i in 1 until p.size) {
            val len = Math.hypot(p[i].first - p[i - 1].first, p[i].second - p[i - 1].second)
            if (len > worst) {
                worst = len
                win = i
            }
        }
        val ax = p[win - 1].first
        val ay = p[win - 1].second
        val bx = p[win].first
        val by = p[win].second
        val (lx, ly) = labelAt?.let { along(p, it) } ?: ((ax + bx) / 2 to (ay + by) / 2)
        return Route(jumped(p, emptyList()), lx, ly, p)
    }

    /**
     * The point a fraction of the way along a polyline, measured by length rather than by index so
     * a short final run does not swallow the label.
     */
    fun along(points: List<Pair<Double, Double>>, share: Double): Pair<Double, Double> {
        val runs = (1 until points.size).map { i ->
            Math.hypot(points[i].first - points[i - 1].first, points[i].second - points[i - 1].second)
        }
        // The share is clamped, so a value below 0 or above 1 lands on an end point. With runs of
        // 30 and 10 and a share of 0.5, the mark is 20, which falls inside the first run.
        var mark = runs.sum() * share.coerceIn(0.0, 1.0)
        for (i in runs.indices) {
            // The final run is entered whether or not the mark still exceeds it: there is no run
            // after it for the mark to fall into.
            if (mark <= runs[i] || i == runs.lastIndex) {
                // A zero-length run gives f = 0 rather than a division by zero. The clamp only
                // comes into play on the final run, where rounding can leave the mark slightly
                // past its end.
                val f = if (runs[i] == 0.0) 0.0 else (mark / runs[i]).coerceIn(0.0, 1.0)
                return points[i].let { (ax, ay) ->
                    points[i + 1].let { (bx, by) ->
                        (ax + (bx - ax) * f) to (ay + (by - ay) * f)
                    }
                }
            }
            mark -= runs[i]
        }
        // This is reached only when there are fewer than two points, where there is no run to
        // place the label on.
        return points.last()
    }

    /**
     * Drop a point that repeats the one before it, and a middle point that sits within half a pixel
     * of the line through its neighbours while carrying on past the second of them.
     */
    fun straightened(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        val out = mutableListOf<Pair<Double, Double>>()
        for (p in points) {
            // A point that repeats the one before it draws nothing and reads as a spurious bend.
            if (out.isNotEmpty() && kotlin.math.abs(out.last().first - p.first) < 0.5 &&
                kotlin.math.abs(out.last().second - p.second) < 0.5
            ) continue
            if (out.size >= 2) {
                val (ax, ay) = out[out.size - 2]
                val (bx, by) = out.last()
                // Within half a pixel of the line between the neighbours, and beyond the second
                // one: the cross product measures distance from an infinite line, so without the
                // dot a point behind the segment would pull the wire back along itself.
                val across = (bx - ax) * (p.second - ay) - (by - ay) * (p.first - ax)
                // A negative dot product means p lies back behind b, which would fold the wire
                // back on itself, so b is kept as a real bend.
                val ahead = (bx - ax) * (p.first - bx) + (by - ay) * (p.second - by)
                // The middle point is removed before p is appended, so runs of three or more
                // collinear points collapse to their two ends one point at a time.
                if (kotlin.math.abs(across) < 0.5 && ahead >= 0) out.removeAt(out.size - 1)
            }
            out.add(p)
        }
        return out
    }

    /**
     * Draw a polyline as an SVG path with its corners rounded by up to [corner], hopping with an
     * arc of radius [hop] over every segment of [under] it crosses.
     */
    fun jumped(
        points: List<Pair<Double, Double>>,
        under: List<List<Pair<Double, Double>>>,
        hop: Double = HOP,
        corner: Double = CORNER,
    ): String {
        val lengths = (1 until points.size).map { i ->
            Math.hypot(points[i].first - points[i - 1].first, points[i].second - points[i - 1].second)
        }
        // A corner's rounding takes at most half of each run that meets it, so two neighbouring
        // corners never overlap.
        val fillet = points.indices.map { i ->
            if (i == 0 || i == points.size - 1) {
                0.0
            } else {
                // With corner 10 and runs of 12 and 30 meeting here, the rounding is min(10, 6,
                // 15) = 6.
                minOf(corner, lengths[i - 1] / 2, lengths[i] / 2)
            }
        }
        val d = StringBuilder("M ${f(points[0].first)} ${f(points[0].second)}")
        for (i in 1 until points.size) {
            val (ax, ay) = points[i - 1]
            val (bx, by) = points[i]
            val len = lengths[i - 1]
            // A zero-length run has no direction, and dividing by it below would give NaN
            // coordinates.
            if (len == 0.0) continue
            val ux = (bx - ax) / len
            val uy = (by - ay) / len
            val crossings = under
                .flatMap { path ->
                    (1 until path.size).mapNotNull { j ->
                        crossing(ax, ay, bx, by, path[j - 1], path[j])
                    }
                }
                .sorted()
            // A hop is only drawn on the straight part of the segment, clear of the roundings at
            // both ends and of the previous hop.
            var at = fillet[i - 1]
            val until = len - fillet[i]
            for (c in crossings) {
                // A hop needs its full width of 2 × hop on the straight part, with half a pixel to
                // spare at each end; a crossing too near a corner rounding or the previous hop is
                // drawn straight through instead.
                if (c - hop < at + 0.5 || c + hop > until - 0.5) continue
                val ax2 = ax + ux * (c - hop)
                val ay2 = ay + uy * (c - hop)
                val bx2 = ax + ux * (c + hop)
                val by2 = ay + uy * (c + hop)
                // The sweep follows this segment's dominant direction, so every hop bulges the
                // same way on screen.
                val sweep = if (kotlin.math.abs(ux) >= kotlin.math.abs(uy)) {
                    if (ux > 0) 1 else 0
                } else {
                    // In SVG's y-down coordinates, a sweep flag of 0 on a downward run and 1 on an
                    // upward run bulge to the same screen side as the horizontal cases.
                    if (uy > 0) 0 else 1
                }
                d.append(" L ${f(ax2)} ${f(ay2)} A ${f(hop)} ${f(hop)} 0 0 $sweep ${f(bx2)} ${f(by2)}")
                // Moving the start of the straight part past this hop keeps the next crossing from
                // overlapping it.
                at = c + hop
            }
            // The Q ends r along the next run, which is where the next segment's straight part
            // begins, because at is initialised to fillet[i - 1] there.
            if (i != points.size - 1 && fillet[i] != 0.0) {
                val (cx, cy) = points[i + 1]
                val next = lengths[i]
                val r = fillet[i]
                d.append(
                    " L ${f(bx - ux * r)} ${f(by - uy * r)}" +
                        " Q ${f(bx)} ${f(by)} ${f(bx + (cx - bx) / next * r)} ${f(by + (cy - by) / next * r)}",
                )
            } else {
                d.append(" L ${f(bx)} ${f(by)}")
            }
        }
        return d.toString()
    }

    /**
     * Where the segment from (ax, ay) to (bx, by) properly crosses the segment from [c] to [e], as
     * the distance along the first; `null` when they are parallel or do not cross.
     */
    private fun crossing(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        c: Pair<Double, Double>,
        e: Pair<Double, Double>,
    ): Double? {
        val rx = bx - ax
        val ry = by - ay
        val sx = e.first - c.first
        val sy = e.second - c.second
        // This is the 2D cross product of the two directions; near zero means parallel or
        // collinear, where no single crossing point exists.
        val denom = rx * sy - ry * sx
        if (kotlin.math.abs(denom) < 1e-9) return null
        val t = ((c.first - ax) * sy - (c.second - ay) * sx) / denom
        val u = ((c.first - ax) * ry - (c.second - ay) * rx) / denom
        // t is the fraction along the first segment and u along [c]→[e]; both must lie strictly
        // inside (0, 1), so touching at an endpoint or meeting at a shared vertex does not count
        // as a crossing.
        if (t <= 0 || t >= 1 || u <= 0 || u >= 1) return null
        // t is a fraction of the segment, so multiplying by its length gives the distance from
        // (ax, ay); for a 100-long segment crossed at t = 0.3 this returns 30.0.
        return t * Math.hypot(rx, ry)
    }

    /**
     * Locale.ROOT keeps the decimal point as "." whatever the default locale is, so the path stays
     * valid SVG and curve can parse it back.
     */
    private fun f(v: Double): String = String.format(Locale.ROOT, "%.1f", v)

    /** The longest a pinned end's lead-out runs before turning toward the other end. */
    const val BEND = 40.0

    /** How far in from each side a wire must sit to keep its own line rather than the middle. */
    const val SIDE_INSET = 12.0

    /** The straight stub an orthogonal route runs out of a box before its first turn. */
    const val STUB = 24.0

    /** The least room an orthogonal leg needs between a stub and a box before it turns there. */
    private const val ROOM = 16.0

    const val HOP = 5.0
    const val CORNER = 10.0
}

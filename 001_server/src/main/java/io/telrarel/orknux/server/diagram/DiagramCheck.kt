package io.telrarel.orknux.server.diagram

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Does a drawing have lines lying on top of each other, crossing, or running through the middle of
 * a box they should go around; boxes that are drawn on top of another box; and labels cut short or
 * printed on a line or a box that they do not by rights belong to.
 *
 * The geometry is measured with a tolerance, because a line meeting a box edge is resting on it
 * and not passing through, and two boxes a pixel apart are not overlapping.
 */
object DiagramCheck {

    /**
     * How deep into a box a line must run before it is through it rather than resting on its edge.
     * Also how much of two boxes must overlap in both directions before they are taken to lie on
     * each other.
     */
    const val TOUCHING = 3.0

    /**
     * How many pixels two lines must run beside each other before the eye cannot tell which is
     * which.
     */
    const val SHARED = 6.0

    const val INSIDE = 3.0

    /**
     * One thing wrong with the drawing. [says] names lines and boxes by id and by what they say;
     * [x] and [y] place it on the rendered image.
     */
    data class Problem(
        val kind: Kind,
        val says: String,
        val edges: List<String> = emptyList(),
        val nodes: List<String> = emptyList(),
        val x: Int,
        val y: Int,
    )

    /**
     * The sorts of problem a drawing can have.
     *
     * [error] says whether the drawing is left with a defect to correct, or only with a judgement
     * between acceptable ways of drawing it.
     */
    enum class Kind(val key: String, val error: Boolean, val said: String) {
        LINES_OVERLAP(
            "lines-overlap",
            true,
            "two lines run along each other, so a reader cannot tell which goes where",
        ),
        LINE_THROUGH_SHAPE(
            "line-through-shape",
            true,
            "a line runs through a box it does not join",
        ),
        SHAPES_OVERLAP("shapes-overlap", true, "two boxes lie on each other, covering each other's words"),
        LABEL_CUT(
            "label-cut",
            true,
            "a label is longer than the room it is drawn in, and is cut short",
        ),
        LABEL_COVERED("label-covered", true, "a line's label lies on a box or on another label"),
        LABEL_ON_LINE("label-on-line", false, "another line runs through a line's label"),
        LINES_CROSS(
            "lines-cross",
            false,
            "two lines cross; fine now and then, hard to follow where there are many",
        ),
    }

    private val svg = DiagramSvg()

    fun of(drawing: DiagramDrawing): List<Problem> {
        val byId = drawing.nodes.associateBy { it.id }
        val composite = drawing.nodes.mapNotNull { it.parent }.toSet()
        // A node that is some other node's parent contains other boxes, so it is not tested as a
        // solid box; lines and boxes inside it would otherwise all count as overlapping it.
        val solid = drawing.nodes.filter { it.kind != DiagramNodeKind.GROUP && it.id !in composite }
        val lines = drawing.edges.mapNotNull { edge ->
            val from = byId[edge.from] ?: return@mapNotNull null
            val to = byId[edge.to] ?: return@mapNotNull null
            // A line from a box to itself is skipped, as is a line whose end ids name no node,
            // since neither has a route to measure.
            if (edge.from == edge.to) {
                null
            } else {
                Drawn(edge, DiagramRoute.of(edge, from, to))
            }
        }
        val out = ArrayList<Problem>()

        for (i in lines.indices) {
            for (j in i + 1 until lines.size) {
                val a = lines[i]
                val b = lines[j]
                shared(a.route.trace, b.route.trace)?.let { (x, y, len) ->
                    out.add(
                        Problem(
                            Kind.LINES_OVERLAP,
                            "${a.said()} and ${b.said()} run along each other for ${len.toInt()} pixels",
                            edges = listOf(a.edge.id, b.edge.id),
                            x = x.toInt(),
                            y = y.toInt(),
                        ),
                    )
                }
                for ((x, y) in crossings(a.route.trace, b.route.trace)) {
                    out.add(
                        Problem(
                            Kind.LINES_CROSS,
                            "${a.said()} crosses ${b.said()}",
                            edges = listOf(a.edge.id, b.edge.id),
                            x = x.toInt(),
                            y = y.toInt(),
                        ),
                    )
                }
            }
        }

        for (line in lines) {
            // A line always meets its own two ends, so the boxes it joins are left out of the
            // test.
            for (node in solid.filter { it.id != line.edge.from && it.id != line.edge.to }) {
                // The box is pulled in by TOUCHING, so a line that ends on an edge, or runs along
                // one, is not counted as going through.
                val touch = through(line.route.trace, box(node, TOUCHING)) ?: continue
                out.add(
                    Problem(
                        Kind.LINE_THROUGH_SHAPE,
                        "${line.said()} runs through ${node.said()}",
                        edges = listOf(line.edge.id),
                        nodes = listOf(node.id),
                        x = touch.first.toInt(),
                        y = touch.second.toInt(),
                    ),
                )
            }
        }

        for (i in solid.indices) {
            for (j in i + 1 until solid.size) {
                val a = solid[i]
                val b = solid[j]
                val x0 = max(a.x, b.x)
                val y0 = max(a.y, b.y)
                val x1 = min(a.x + a.w, b.x + b.w)
                val y1 = min(a.y + a.h, b.y + b.h)
                // The overlap must be deeper than TOUCHING in both directions; boxes sharing an
                // edge, or overlapping by 2 pixels, pass.
                if (x1 - x0 > TOUCHING && y1 - y0 > TOUCHING) {
                    out.add(
                        Problem(
                            Kind.SHAPES_OVERLAP,
                            "${a.said()} and ${b.said()} lie on each other",
                            nodes = listOf(a.id, b.id),
                            x = (x0 + x1) / 2,
                            y = (y0 + y1) / 2,
                        ),
                    )
                }
            }
        }

        for (node in drawing.nodes.filter(svg::cut)) {
            out.add(
                Problem(
                    Kind.LABEL_CUT,
                    "${node.said()} is cut short in its ${node.w}×${node.h} box: make the box bigger, or the label shorter and the rest notes",
                    nodes = listOf(node.id),
                    x = node.x + node.w / 2,
                    y = node.y + node.h / 2,
                ),
            )
        }
        // A line with no label is never cut; let on a null label gives null, which is not equal to
        // true.
        for (line in lines.filter { it.edge.label?.let(svg::cut) == true }) {
            out.add(
                Problem(
                    Kind.LABEL_CUT,
                    "the label of ${line.said()} is cut short: a line's label is one line of about 31 characters",
                    edges = listOf(line.edge.id),
                    x = line.route.labelX.toInt(),
                    y = line.route.labelY.toInt(),
                ),
            )
        }

        val worded = lines.filter { !it.edge.label.isNullOrBlank() }
        for (line in worded) {
            val band = labelBox(line)
            // Only the first box under a label is reported, so each label gives at most one box
            // problem.
            solid.firstOrNull { overlaps(band, box(it, 0.0)) }?.let { node ->
                out.add(
                    Problem(
                        Kind.LABEL_COVERED,
                        "the label of ${line.said()} lies on ${node.said()}",
                        edges = listOf(line.edge.id),
                        nodes = listOf(node.id),
                        x = line.route.labelX.toInt(),
                        y = line.route.labelY.toInt(),
                    ),
                )
            }
            // Identity comparison leaves out this line itself even where two Drawn values hold
            // equal content.
            lines.filter { it !== line }.firstOrNull { through(it.route.trace, band) != null }?.let { other ->
                out.add(
                    Problem(
                        Kind.LABEL_ON_LINE,
                        "${other.said()} runs through the label of ${line.said()}",
                        edges = listOf(line.edge.id, other.edge.id),
                        x = line.route.labelX.toInt(),
                        y = line.route.labelY.toInt(),
                    ),
                )
            }
        }
        for (i in worded.indices) {
            for (j in i + 1 until worded.size) {
                if (overlaps(labelBox(worded[i]), labelBox(worded[j]))) {
                    out.add(
                        Problem(
                            Kind.LABEL_COVERED,
                            "the labels of ${worded[i].said()} and ${worded[j].said()} lie on each other",
                            edges = listOf(worded[i].edge.id, worded[j].edge.id),
                            x = worded[i].route.labelX.toInt(),
                            y = worded[i].route.labelY.toInt(),
                        ),
                    )
                }
            }
        }

        // sortedBy is stable, so errors come first and each group keeps the order in which it was
        // found.
        return out.sortedBy { !it.kind.error }
    }

    /** A line with the route the renderer gave it, because the check is of the picture and not the file. */
    private class Drawn(val edge: DiagramLink, val route: DiagramRoute.Route) {
        fun said(): String = "line ${edge.id} (${edge.from} → ${edge.to}${edge.label?.let { ", \"$it\"" } ?: ""})"
    }

    /** A box named by its id and, where it has one, the first line of its label. */
    private fun DiagramShape.said(): String =
        "box $id${label.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""}"

    /** The box as [left, top, right, bottom], pulled in by [inset] so that a line at its edge is not in it. */
    fun box(node: DiagramShape, inset: Double): DoubleArray =
        doubleArrayOf(node.x + inset, node.y + inset, node.x + node.w - inset, node.y + node.h - inset)

    /** The band a line's label is drawn in: an estimate of its width, 16 pixels high from 9 above the marker. */
    private fun labelBox(line: Drawn): DoubleArray {
        // A missing label is measured as the empty string; only lines in worded, whose labels are
        // not blank, reach here.
        val half = DiagramSvg.labelHalfWidth(line.edge.label ?: "")
        return doubleArrayOf(
            line.route.labelX - half,
            line.route.labelY - 9,
            line.route.labelX + half,
            line.route.labelY - 9 + 16.0,
        )
    }

    /**
     * Overlap in both directions must exceed half a pixel, so boxes that only share an edge do not
     * overlap.
     */
    fun overlaps(a: DoubleArray, b: DoubleArray): Boolean =
        min(a[2], b[2]) - max(a[0], b[0]) > 0.5 && min(a[3], b[3]) - max(a[1], b[1]) > 0.5

    /**
     * The longest stretch over which the polylines [a] and [b] run beside each other, as a point
     * in it and how long it is. Bends and crossings are not what this looks for: two segments may
     * merely meet where a corner of one overlays another, or meet at a point where a bend of one is
     * lying exactly on the other, and neither of those is two lines drawn over each other.
     */
    fun shared(a: List<Pair<Double, Double>>, b: List<Pair<Double, Double>>): Triple<Double, Double, Double>? {
        var best: Triple<Double, Double, Double>? = null
        for (i in 1 until a.size) {
            for (j in 1 until b.size) {
                val (ax, ay) = a[i - 1]
                val (bx, by) = a[i]
                val la = hypot(bx - ax, by - ay)
                // Segments shorter than half a pixel have no usable direction, and dividing by
                // their length would blow up.
                if (la < 0.5) continue
                val ux = (bx - ax) / la
                val uy = (by - ay) / la
                val (cx, cy) = b[j - 1]
                val (dx, dy) = b[j]
                val lb = hypot(dx - cx, dy - cy)
                if (lb < 0.5) continue
                // The cross product of the two unit directions is about the sine of the angle
                // between them, so 0.02 allows roughly a degree; segments pointing opposite ways
                // still pass, because only the sideways part is tested.
                if (abs(ux * (dy - cy) / lb - uy * (dx - cx) / lb) > 0.02) continue // not the same way
                // Distance of b's start from a's line, since (ux, uy) is a unit vector; lines more
                // than 3 pixels apart are beside each other, not on top.
                if (abs(ux * (cy - ay) - uy * (cx - ax)) > 3.0) continue            // not the same line
                val t1 = (cx - ax) * ux + (cy - ay) * uy
                val t2 = (dx - ax) * ux + (dy - ay) * uy
                // t1 and t2 place b's ends along a, measured from a's start; clamping to [0, la]
                // keeps only the part that lies beside a. With la = 20, t1 = -5 and t2 = 12, the
                // shared stretch runs from 0 to 12, a length of 12.
                val d0 = max(0.0, min(t1, t2))
                val d1 = min(la, max(t1, t2))
                val len = d1 - d0
                // Touching at an end or at a bend is a corner and not a line laid over another.
                if (len > SHARED && (best == null || len > best.third)) {
                    val mid = (d0 + d1) / 2
                    best = Triple(ax + ux * mid, ay + uy * mid, len)
                }
            }
        }
        return best
    }

    /** Every point at which the polylines [a] and [b] cross, in the interior of both. */
    fun crossings(a: List<Pair<Double, Double>>, b: List<Pair<Double, Double>>): List<Pair<Double, Double>> = buildList {
        for (i in 1 until a.size) {
            for (j in 1 until b.size) {
                val (ax, ay) = a[i - 1]
                val (bx, by) = a[i]
                val (cx, cy) = b[j - 1]
                val (dx, dy) = b[j]
                val r1 = bx - ax
                val r2 = by - ay
                val s1 = dx - cx
                val s2 = dy - cy
                val denom = r1 * s2 - r2 * s1
                // Parallel or zero-length segments have no single crossing; overlap along such
                // segments is measured by shared instead.
                if (abs(denom) < 1e-9) continue
                val t = ((cx - ax) * s2 - (cy - ay) * s1) / denom
                val u = ((cx - ax) * r2 - (cy - ay) * r1) / denom
                // t and u are the fractions along each segment; keeping only 0.01–0.99 leaves out
                // meetings at ends and bends, so lines that share a box or continue at a corner
                // are not called crossings.
                if (t > 0.01 && t < 0.99 && u > 0.01 && u < 0.99) {
                    val p = ax + t * r1 to ay + t * r2
                    // A crossing within a pixel of one already found is not counted again.
                    if (none { abs(it.first - p.first) < 1.0 && abs(it.second - p.second) < 1.0 }) add(p)
                }
            }
        }
    }

    /** A point at which the polyline [line] runs through the inside of [box], or null when it does not. */
    fun through(line: List<Pair<Double, Double>>, box: DoubleArray): Pair<Double, Double>? {
        // A box pulled in past its own middle by the inset has no inside, so nothing can run
        // through it; a box 4 wide with inset 3 gives left 3, right 1.
        if (box[2] <= box[0] || box[3] <= box[1]) return null
        for (i in 1 until line.size) {
            val (ax, ay) = line[i - 1]
            val (bx, by) = line[i]
            var t0 = 0.0
            var t1 = 1.0
            val dx = bx - ax
            val dy = by - ay
            // Liang–Barsky clipping: each pair is (p, q) for one edge, and the segment at
            // parameter t is inside that edge while p·t ≤ q.
            val clip = listOf(-dx to ax - box[0], dx to box[2] - ax, -dy to ay - box[1], dy to box[3] - ay)
            var away = false
            for ((p, q) in clip) {
                // A segment parallel to an edge never crosses it, so it is wholly outside when it
                // starts on the far side, or on the edge itself, since q ≤ 0 counts as away.
                if (abs(p) < 1e-12) {
                    if (q <= 0) {
                        away = true
                        break
                    }
                } else {
                    val r = q / p
                    if (p < 0) t0 = max(t0, r) else t1 = min(t1, r)
                }
            }
            // Requiring a positive length, not merely t0 ≤ t1, means a segment grazing only a
            // corner or one point of the box is not counted as running through it.
            if (!away && t1 - t0 > 1e-6) {
                val mid = (t0 + t1) / 2
                return ax + dx * mid to ay + dy * mid
            }
        }
        return null
    }
}

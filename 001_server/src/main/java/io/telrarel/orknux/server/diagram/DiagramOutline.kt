package io.telrarel.orknux.server.diagram

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Outline templates for the diagram node shapes, drawn in a 0–100 viewBox
 * and scaled into SVG paths, plus the geometry that trims links to a node's
 * outline and measures rotated nodes through [extent].
 */
object DiagramOutline {

    /**
     * A path part of an outline.
     *
     * @property d the path, in the template's 0–100 viewBox coordinates.
     * @property filled whether the part is filled; false for parts drawn only
     *   as a stroke.
     */
    data class Path(val d: String, override val filled: Boolean = true) : Piece

    /** An ellipse part of an outline. */
    data class Oval(
        val cx: Double,
        val cy: Double,
        val rx: Double,
        val ry: Double,
        override val filled: Boolean = true,
    ) : Piece

    /** One drawn part of an outline. */
    sealed interface Piece {
        /**
         * Unfilled pieces are strokes only, such as a cylinder's inner rim or a glyph's lines.
         */
        val filled: Boolean
    }

    /**
     * @property inside the label area in percent — what the text avoids.
     * @property rim polygon, in percent, that the edge trim intersects; null
     *   falls back to the box.
     * @property icon a glyph whose label goes under the drawing, not in it.
     */
    data class Outline(
        val pieces: List<Piece>,
        val inside: Inside,
        val rim: List<Pair<Double, Double>>? = null,
        val icon: Boolean = false,
    )

    /** The label area in percent of the viewBox. */
    data class Inside(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /**
     * Default label area, four units inside the full square.
     */
    private val FULL = Inside(4.0, 4.0, 96.0, 96.0)
    /**
     * Used as the drawing of the CLASS box; kinds with no rim fall back to the box in border.
     */
    private val BOX = listOf(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0))

    /**
     * Joins the points into a closed straight-line path in the space-separated form that scaled
     * expects.
     */
    private fun poly(vararg points: Pair<Double, Double>): Path =
        Path("M " + points.joinToString(" L ") { "${it.first} ${it.second}" } + " Z")

    private fun hexagon(s: Double): Outline {
        val points = listOf(Pair(s, 0.0), Pair(100 - s, 0.0), Pair(100.0, 50.0), Pair(100 - s, 100.0), Pair(s, 100.0), Pair(0.0, 50.0))
        // The label area is inset one unit past the slant so text stays clear of the angled sides.
        return Outline(listOf(poly(*points.toTypedArray())), Inside(s + 1, 4.0, 99 - s, 96.0), points)
    }

    private fun parallelogram(s: Double) = slanted(listOf(Pair(s, 0.0), Pair(100.0, 0.0), Pair(100 - s, 100.0), Pair(0.0, 100.0)), s)

    private fun trapezoid(s: Double) = slanted(listOf(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100 - s, 100.0), Pair(s, 100.0)), s)

    /**
     * Parallelogram and trapezoid share a two-unit inset past the slant on both sides.
     */
    private fun slanted(points: List<Pair<Double, Double>>, s: Double): Outline =
        Outline(listOf(poly(*points.toTypedArray())), Inside(s + 2, 4.0, 98 - s, 96.0), points)

    private fun component(t: Double): Outline {
        // The body starts halfway across the tabs, so the tabs stick out to the left of it by half
        // their width.
        val body = t / 2
        return Outline(
            listOf(
                poly(Pair(body, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(body, 100.0)),
                poly(Pair(0.0, 20.0), Pair(t, 20.0), Pair(t, 35.0), Pair(0.0, 35.0)),
                poly(Pair(0.0, 55.0), Pair(t, 55.0), Pair(t, 70.0), Pair(0.0, 70.0)),
            ),
            Inside(t + 2, 4.0, 96.0, 96.0),
            listOf(Pair(body, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(body, 100.0)),
        )
    }

    /**
     * The tab's height is fixed at 15 units; only its width varies, and the label area starts
     * below it.
     */
    private fun packaged(tab: Double): Outline =
        Outline(
            listOf(
                poly(Pair(0.0, 0.0), Pair(tab, 0.0), Pair(tab, 15.0), Pair(0.0, 15.0)),
                poly(Pair(0.0, 15.0), Pair(100.0, 15.0), Pair(100.0, 100.0), Pair(0.0, 100.0)),
            ),
            Inside(4.0, 19.0, 96.0, 96.0),
            listOf(Pair(0.0, 0.0), Pair(tab, 0.0), Pair(tab, 15.0), Pair(100.0, 15.0), Pair(100.0, 100.0), Pair(0.0, 100.0)),
        )

    private fun device(d: Double): Outline {
        // The front face ends where the side face begins, and the label area stays inside that
        // front face.
        val far = 100 - d
        return Outline(
            listOf(
                poly(Pair(0.0, 12.0), Pair(far, 12.0), Pair(far, 100.0), Pair(0.0, 100.0)),
                poly(Pair(0.0, 12.0), Pair(d, 0.0), Pair(100.0, 0.0), Pair(far, 12.0)),
                poly(Pair(far, 12.0), Pair(100.0, 0.0), Pair(100.0, 88.0), Pair(far, 100.0)),
            ),
            Inside(4.0, 16.0, far - 4, 96.0),
            listOf(Pair(0.0, 12.0), Pair(d, 0.0), Pair(100.0, 0.0), Pair(100.0, 88.0), Pair(far, 100.0), Pair(0.0, 100.0)),
        )
    }

    // Outline templates per node kind in 0–100 viewBox coordinates; the
    // slanted and tabbed shapes are rebuilt for each node's size in [of].
    val OUTLINES: Map<DiagramNodeKind, Outline> = mapOf(
        // The classic cylinder: the body, with the top rim drawn again as an
        // open arc.
        DiagramNodeKind.DATABASE to Outline(
            listOf(
                Path("M 0 7.5 C 0 -2.5 100 -2.5 100 7.5 L 100 92.5 C 100 102.5 0 102.5 0 92.5 Z"),
                Path("M 0 7.5 C 0 17.5 100 17.5 100 7.5", filled = false),
            ),
            Inside(4.0, 18.0, 96.0, 94.0),
            listOf(Pair(0.0, 7.5), Pair(50.0, 0.0), Pair(100.0, 7.5), Pair(100.0, 92.5), Pair(50.0, 100.0), Pair(0.0, 92.5)),
        ),
        DiagramNodeKind.DOCUMENT to Outline(
            listOf(Path("M 0 0 L 100 0 L 100 85 C 70 70 35 105 0 88 Z")),
            Inside(4.0, 4.0, 96.0, 80.0),
            listOf(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 85.0), Pair(50.0, 90.0), Pair(0.0, 88.0)),
        ),
        DiagramNodeKind.HEXAGON to hexagon(15.0),
        DiagramNodeKind.PARALLELOGRAM to parallelogram(15.0),
        DiagramNodeKind.TRAPEZOID to trapezoid(15.0),
        DiagramNodeKind.TRIANGLE to Outline(listOf(poly(Pair(50.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0))), Inside(18.0, 45.0, 82.0, 96.0), listOf(Pair(50.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0))),
        DiagramNodeKind.CLOUD to Outline(
            listOf(Path("M 25 85 C 5 85 0 60 15 52 C 5 35 25 15 42 25 C 50 5 80 5 85 28 C 100 30 105 55 90 65 C 100 80 85 95 70 88 C 60 100 35 100 25 85 Z")),
            Inside(18.0, 30.0, 82.0, 84.0),
            // Rim points approximating the cloud's curved boundary for the
            // edge trim.
            listOf(Pair(25.0, 85.0), Pair(6.0, 70.0), Pair(15.0, 52.0), Pair(18.0, 30.0), Pair(42.0, 25.0), Pair(62.0, 9.0), Pair(85.0, 28.0), Pair(98.0, 45.0), Pair(90.0, 65.0), Pair(90.0, 84.0), Pair(70.0, 88.0), Pair(47.0, 96.0)),
        ),
        // The UML component glyph: body plus two protruding tabs.
        DiagramNodeKind.COMPONENT to component(20.0),
        DiagramNodeKind.PACKAGE to packaged(40.0),
        DiagramNodeKind.DEVICE to device(12.0),
        DiagramNodeKind.CLASS to Outline(listOf(poly(*BOX.toTypedArray())), FULL),
        DiagramNodeKind.ACTOR to Outline(
            listOf(
                Oval(50.0, 14.0, 11.0, 11.0),
                Path("M 50 25 L 50 62 M 22 38 L 78 38 M 50 62 L 26 96 M 50 62 L 74 96", filled = false),
            ),
            FULL, icon = true,
        ),
        DiagramNodeKind.INTERFACE to Outline(listOf(Oval(50.0, 50.0, 30.0, 30.0)), FULL, icon = true),
        // UML stereotype glyphs; the label sits under the drawing.
        DiagramNodeKind.BOUNDARY to Outline(
            listOf(Oval(60.0, 50.0, 32.0, 32.0), Path("M 8 18 L 8 82 M 8 50 L 28 50", filled = false)),
            FULL, icon = true,
        ),
        DiagramNodeKind.CONTROL to Outline(
            listOf(Oval(50.0, 55.0, 35.0, 35.0), Path("M 58 11 L 47 20 L 58 29", filled = false)),
            FULL, icon = true,
        ),
        DiagramNodeKind.ENTITY to Outline(
            listOf(Oval(50.0, 45.0, 35.0, 35.0), Path("M 15 88 L 85 88", filled = false)),
            FULL, icon = true,
        ),
        DiagramNodeKind.SUBROUTINE to Outline(
            listOf(poly(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0)), Path("M 10 0 L 10 100 M 90 0 L 90 100", filled = false)),
            Inside(12.0, 4.0, 88.0, 96.0),
        ),
        DiagramNodeKind.MANUAL_INPUT to Outline(listOf(poly(Pair(0.0, 25.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0))), Inside(4.0, 30.0, 96.0, 96.0), listOf(Pair(0.0, 25.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0))),
        DiagramNodeKind.DELAY to Outline(
            listOf(Path("M 0 0 L 60 0 C 105 0 105 100 60 100 L 0 100 Z")),
            Inside(4.0, 4.0, 84.0, 96.0),
            listOf(Pair(0.0, 0.0), Pair(60.0, 0.0), Pair(88.0, 15.0), Pair(94.0, 50.0), Pair(88.0, 85.0), Pair(60.0, 100.0), Pair(0.0, 100.0)),
        ),
        DiagramNodeKind.DISPLAY to Outline(
            listOf(Path("M 15 0 L 80 0 C 105 0 105 100 80 100 L 15 100 L 0 50 Z")),
            Inside(16.0, 4.0, 86.0, 96.0),
            listOf(Pair(15.0, 0.0), Pair(80.0, 0.0), Pair(96.0, 25.0), Pair(100.0, 50.0), Pair(96.0, 75.0), Pair(80.0, 100.0), Pair(15.0, 100.0), Pair(0.0, 50.0)),
        ),
        DiagramNodeKind.OFF_PAGE to Outline(listOf(poly(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 65.0), Pair(50.0, 100.0), Pair(0.0, 65.0))), Inside(4.0, 4.0, 96.0, 64.0), listOf(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 65.0), Pair(50.0, 100.0), Pair(0.0, 65.0))),
        DiagramNodeKind.DOCUMENTS to Outline(
            listOf(
                Path("M 10 0 L 100 0 L 100 70 L 95 70 L 95 5 L 10 5 Z"),
                Path("M 5 5 L 95 5 L 95 78 L 90 78 L 90 10 L 5 10 Z"),
                Path("M 0 10 L 90 10 L 90 88 C 63 75 31 105 0 90 Z"),
            ),
            Inside(4.0, 14.0, 86.0, 82.0),
            listOf(Pair(0.0, 10.0), Pair(10.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 70.0), Pair(90.0, 80.0), Pair(90.0, 88.0), Pair(45.0, 92.0), Pair(0.0, 90.0)),
        ),
        DiagramNodeKind.STEP to Outline(listOf(poly(Pair(0.0, 0.0), Pair(85.0, 0.0), Pair(100.0, 50.0), Pair(85.0, 100.0), Pair(0.0, 100.0), Pair(15.0, 50.0))), Inside(18.0, 4.0, 84.0, 96.0), listOf(Pair(0.0, 0.0), Pair(85.0, 0.0), Pair(100.0, 50.0), Pair(85.0, 100.0), Pair(0.0, 100.0), Pair(15.0, 50.0))),
        DiagramNodeKind.CALLOUT to Outline(listOf(poly(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 75.0), Pair(40.0, 75.0), Pair(20.0, 100.0), Pair(25.0, 75.0), Pair(0.0, 75.0))), Inside(4.0, 4.0, 96.0, 71.0), listOf(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 75.0), Pair(40.0, 75.0), Pair(20.0, 100.0), Pair(25.0, 75.0), Pair(0.0, 75.0))),
        DiagramNodeKind.OCTAGON to Outline(listOf(poly(Pair(30.0, 0.0), Pair(70.0, 0.0), Pair(100.0, 30.0), Pair(100.0, 70.0), Pair(70.0, 100.0), Pair(30.0, 100.0), Pair(0.0, 70.0), Pair(0.0, 30.0))), Inside(10.0, 10.0, 90.0, 90.0), listOf(Pair(30.0, 0.0), Pair(70.0, 0.0), Pair(100.0, 30.0), Pair(100.0, 70.0), Pair(70.0, 100.0), Pair(30.0, 100.0), Pair(0.0, 70.0), Pair(0.0, 30.0))),
        DiagramNodeKind.STAR to Outline(listOf(poly(Pair(50.0, 2.0), Pair(62.3, 35.0), Pair(97.6, 36.5), Pair(70.0, 58.5), Pair(79.4, 92.5), Pair(50.0, 73.0), Pair(20.6, 92.5), Pair(30.0, 58.5), Pair(2.4, 36.5), Pair(37.7, 35.0))), Inside(30.0, 38.0, 70.0, 76.0), listOf(Pair(50.0, 2.0), Pair(62.3, 35.0), Pair(97.6, 36.5), Pair(70.0, 58.5), Pair(79.4, 92.5), Pair(50.0, 73.0), Pair(20.6, 92.5), Pair(30.0, 58.5), Pair(2.4, 36.5), Pair(37.7, 35.0))),
        DiagramNodeKind.QUEUE to Outline(
            listOf(Path("M 7.5 0 L 92.5 0 C 102.5 0 102.5 100 92.5 100 L 7.5 100 C -2.5 100 -2.5 0 7.5 0 Z"), Path("M 92.5 0 C 82.5 0 82.5 100 92.5 100", filled = false)),
            Inside(6.0, 4.0, 86.0, 96.0),
            listOf(Pair(7.5, 0.0), Pair(92.5, 0.0), Pair(100.0, 50.0), Pair(92.5, 100.0), Pair(7.5, 100.0), Pair(0.0, 50.0)),
        ),
        DiagramNodeKind.STORAGE to Outline(
            listOf(Path("M 0 10 C 0 0 100 0 100 10 L 88 95 C 85 102 15 102 12 95 Z"), Path("M 0 10 C 0 20 100 20 100 10", filled = false)),
            Inside(12.0, 22.0, 88.0, 90.0),
            listOf(Pair(0.0, 10.0), Pair(50.0, 3.0), Pair(100.0, 10.0), Pair(88.0, 95.0), Pair(50.0, 100.0), Pair(12.0, 95.0)),
        ),
        // A server case split into three bays, each with an unfilled dot.
        DiagramNodeKind.SERVER to Outline(
            listOf(
                poly(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0)),
                Path("M 0 33 L 100 33 M 0 66 L 100 66", filled = false),
                Oval(88.0, 16.0, 3.0, 3.0, false),
                Oval(88.0, 50.0, 3.0, 3.0, false),
                Oval(88.0, 83.0, 3.0, 3.0, false),
            ),
            Inside(4.0, 4.0, 80.0, 96.0),
        ),
        // Browser: window frame with an address-bar line and three dots.
        DiagramNodeKind.BROWSER to Outline(
            listOf(
                poly(Pair(0.0, 0.0), Pair(100.0, 0.0), Pair(100.0, 100.0), Pair(0.0, 100.0)),
                Path("M 0 16 L 100 16", filled = false),
                Oval(6.0, 8.0, 2.5, 2.5, false),
                Oval(12.0, 8.0, 2.5, 2.5, false),
                Oval(18.0, 8.0, 2.5, 2.5, false),
            ),
            Inside(4.0, 20.0, 96.0, 96.0),
        ),
        // Mobile: a rounded phone shell with a speaker line at the top and a
        // home line at the bottom.
        DiagramNodeKind.MOBILE to Outline(
            listOf(
                Path("M 12 0 L 88 0 C 95 0 100 5 100 12 L 100 88 C 100 95 95 100 88 100 L 12 100 C 5 100 0 95 0 88 L 0 12 C 0 5 5 0 12 0 Z"),
                Path("M 40 5 L 60 5 M 42 95 L 58 95", filled = false),
            ),
            Inside(6.0, 10.0, 94.0, 90.0),
        ),
    )

    // Default size parameter of each sized shape, and the factor on the
    // height-to-width percentage that caps it.
    private const val SLANT = 15.0
    private const val SLANT_HEIGHTS = 0.4

    private const val TABS = 20.0
    private const val TABS_HEIGHTS = 0.35

    private const val TAB = 40.0
    private const val TAB_HEIGHTS = 1.2

    // Depth of the device box's top and side faces.
    private const val DEPTH = 12.0

    /**
     * The outline for a node of the given size: the slanted and tabbed shapes
     * are rebuilt with their parameter capped by the height-to-width ratio
     * (so small dimensions stay inside the box); other kinds answer from
     * [OUTLINES].
     */
    fun of(kind: DiagramNodeKind, w: Int, h: Int): Outline? {
        // Kinds with no template, such as ELLIPSE and DIAMOND, answer null and are handled by the
        // callers.
        val base = OUTLINES[kind] ?: return null
        // Height as a percentage of width; the 1 guards against a zero width. A 200×50 node gives
        // 25, so a slant is capped at 0.4 × 25 = 10 units of the 0–100 width.
        val heights = h.toDouble() / maxOf(w, 1) * 100
        // The size parameter is in width percent, so capping it by a multiple of the height
        // percentage keeps a slant or tab from growing wider than the box's height allows on a
        // flat node.
        fun across(units: Double, most: Double) = minOf(units, most * heights)
        return when (kind) {
            DiagramNodeKind.HEXAGON -> hexagon(across(SLANT, SLANT_HEIGHTS))
            DiagramNodeKind.PARALLELOGRAM -> parallelogram(across(SLANT, SLANT_HEIGHTS))
            DiagramNodeKind.TRAPEZOID -> trapezoid(across(SLANT, SLANT_HEIGHTS))
            DiagramNodeKind.COMPONENT -> component(across(TABS, TABS_HEIGHTS))
            DiagramNodeKind.PACKAGE -> packaged(across(TAB, TAB_HEIGHTS))
            // DEVICE uses 0.12 directly rather than a named cap like the other sized shapes.
            DiagramNodeKind.DEVICE -> device(across(DEPTH, 0.12))
            else -> base
        }
    }

    /**
     * The box an icon glyph frames: a square at the top of the cell, centred
     * horizontally, with [ICON_LABEL] px left for the label beneath. Other
     * kinds keep the full cell.
     */
    fun frame(node: DiagramShape, outline: Outline): DoubleArray {
        if (!outline.icon) return doubleArrayOf(node.x.toDouble(), node.y.toDouble(), node.w.toDouble(), node.h.toDouble())
        // The side is the cell width or the height left after the label, whichever is smaller, but
        // never below 8 px, so a very short cell still draws a visible glyph even if it overlaps
        // the label band.
        val side = max(8.0, min(node.w.toDouble(), node.h - ICON_LABEL.toDouble()))
        return doubleArrayOf(node.x + (node.w - side) / 2, node.y.toDouble(), side, side)
    }

    /**
     * Scales a 0–100 viewBox path into [frame] (x, y, width, height); the
     * numbers alternate between x and y coordinates.
     */
    fun scaled(d: String, frame: DoubleArray): String {
        // The flag only flips on numbers, so command letters between them do not break the x/y
        // alternation; this holds only for commands whose arguments are coordinate pairs, such as
        // M, L, C and Z.
        var horizontal = true
        // Splitting on single spaces and dropping empty parts tolerates repeated spaces, but
        // numbers must be space-separated, as every template here writes them.
        return d.split(' ').filter { it.isNotEmpty() }.joinToString(" ") { part ->
            val number = part.toDoubleOrNull()
            if (number == null) {
                part
            } else {
                // Example: 50 in a frame of x 10 and width 200 becomes 10 + 50 × 200 / 100 =
                // 110.0.
                val value = if (horizontal) frame[0] + number * frame[2] / 100 else frame[1] + number * frame[3] / 100
                horizontal = !horizontal
                // Locale.ROOT keeps the decimal point a dot, which SVG requires, whatever the
                // server's default locale.
                String.format(Locale.ROOT, "%.1f", value)
            }
        }
    }

    const val ICON_LABEL = 22

    /**
     * Rotates (dx, dy) by degrees using the standard rotation matrix; in screen coordinates, where
     * y points down, a positive angle turns clockwise.
     */
    fun turned(dx: Double, dy: Double, degrees: Int): Pair<Double, Double> {
        val radians = Math.toRadians(degrees.toDouble())
        val cos = cos(radians)
        val sin = sin(radians)
        return Pair(dx * cos - dy * sin, dx * sin + dy * cos)
    }

    /**
     * The node's true outline extent as (x1, y1, x2, y2) — the box itself, or
     * the rotated quad's bounds for a shape turned by [DiagramShape.rotation].
     */
    fun extent(node: DiagramShape): DoubleArray {
        // Without a rotation the extent is just the node's own box.
        val rotation = node.rotation ?: return doubleArrayOf(node.x.toDouble(), node.y.toDouble(), (node.x + node.w).toDouble(), (node.y + node.h).toDouble())
        val cx = node.x + node.w / 2.0
        val cy = node.y + node.h / 2.0
        // The four corners are taken relative to the centre so they can be rotated around it; the
        // bounds of the turned corners enclose the whole rotated box.
        val corners = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1).map { (sx, sy) ->
            turned(sx * node.w / 2.0, sy * node.h / 2.0, rotation)
        }
        return doubleArrayOf(
            cx + corners.minOf { it.first },
            cy + corners.minOf { it.second },
            cx + corners.maxOf { it.first },
            cy + corners.maxOf { it.second },
        )
    }

    /**
     * Point where the straight ray from the shape centre toward ([tx], [ty]) leaves the real outline.
     *
     * Rotation first recurses against the unrotated shape with the point
     * rotated back. Ellipses are solved exactly, shapes with a polygon rim
     * are intersected per edge, and anything else falls back to the box.
     */
    fun border(node: DiagramShape, tx: Double, ty: Double): Pair<Double, Double> =
        borderFrom(node, node.x + node.w / 2.0, node.y + node.h / 2.0, tx, ty)
    /**
     * Like [border], but the ray starts at ([ox], [oy]) instead of the
     * shape centre.
     */
    fun borderFrom(node: DiagramShape, ox: Double, oy: Double, tx: Double, ty: Double): Pair<Double, Double> {
        val cx = node.x + node.w / 2.0
        val cy = node.y + node.h / 2.0
        val rotation = node.rotation
        if (rotation != null) {
            // The ray is turned back by the node's rotation so the unrotated shape can be tested,
            // then the hit is turned forward again around the centre; the recursive call always
            // starts from the centre, so a custom origin on a rotated node is only used for the
            // direction.
            val (ux, uy) = turned(tx - ox, ty - oy, -rotation)
            // A zero-length direction has no exit point, so the origin itself is returned rather
            // than dividing by zero below.
            if (ux == 0.0 && uy == 0.0) return Pair(ox, oy)
            // Copying with rotation = null makes the recursion end after one level.
            val local = borderFrom(node.copy(rotation = null), cx, cy, cx + ux, cy + uy)
            val (rx, ry) = turned(local.first - cx, local.second - cy, rotation)
            return Pair(cx + rx, cy + ry)
        }
        val dx = tx - ox
        val dy = ty - oy
        if (dx == 0.0 && dy == 0.0) return Pair(ox, oy)
        if (node.kind == DiagramNodeKind.ELLIPSE) {
            // The body is the inscribed ellipse, not the bounding box — clip
            // to it (larger root of the ray/ellipse quadratic, if positive).
            val a = node.w / 2.0
            val b = node.h / 2.0
            val px = ox - cx
            val py = oy - cy
            // Substituting (px + dx·t, py + dy·t) into x²/a² + y²/b² = 1 gives qa·t² + qb·t + qc =
            // 0.
            val qa = dx * dx / (a * a) + dy * dy / (b * b)
            val qb = 2 * (px * dx / (a * a) + py * dy / (b * b))
            val qc = px * px / (a * a) + py * py / (b * b) - 1
            val disc = qb * qb - 4 * qa * qc
            if (disc >= 0.0) {
                // The larger root is the exit point when the origin is inside the ellipse; if even
                // that root is not positive the ellipse lies behind the ray and the box fallback
                // is used.
                val t = (-qb + sqrt(disc)) / (2 * qa)
                if (t > 0.0) return Pair(ox + dx * t, oy + dy * t)
            }
        }
        // DIAMOND has no entry in OUTLINES, so its rim is written here directly as the four edge
        // midpoints of the box.
        val diamond = if (node.kind == DiagramNodeKind.DIAMOND)
            listOf(Pair(50.0, 0.0), Pair(100.0, 50.0), Pair(50.0, 100.0), Pair(0.0, 50.0))
        else null
        // Icon glyphs are drawn in a smaller square frame, so their rim would not match the node
        // box; they are trimmed against the box instead.
        val rim = diamond ?: of(node.kind, node.w, node.h)?.takeIf { !it.icon }?.rim
        if (rim != null) {
            val pts = rim.map { (u, v) -> Pair(node.x + u * node.w / 100, node.y + v * node.h / 100) }
            var best = Double.MAX_VALUE
            for (i in pts.indices) {
                val (ax, ay) = pts[i]
                val (bx, by) = pts[(i + 1) % pts.size]
                val ex = bx - ax
                val ey = by - ay
                // Solves ray-from-origin against segment A→B by Cramer's rule on dx·t − ex·s = ax
                // − ox; t is the distance along the ray in multiples of (dx, dy), s the position
                // on the edge from 0 at A to 1 at B.
                val denom = dx * -ey - dy * -ex
                // A near-zero determinant means the ray runs parallel to this edge, so the edge
                // cannot give a single crossing and is skipped.
                if (abs(denom) < 1e-9) continue
                val px = ax - ox
                val py = ay - oy
                val t = (px * -ey - py * -ex) / denom
                val s = (dx * py - dy * px) / denom
                // The small tolerance on s keeps a ray that passes exactly through a rim vertex
                // from slipping between the two edges that share it; t must be positive so
                // crossings behind the origin are ignored, and the nearest one wins.
                if (t > 0.0 && s >= -1e-9 && s <= 1.0 + 1e-9 && t < best) best = t
            }
            // If no edge was crossed the rim gives no answer and the code falls through to the
            // bounding box.
            if (best != Double.MAX_VALUE) return Pair(ox + dx * best, oy + dy * best)
        }
        // Box fallback: the smallest positive t among the sides the ray heads toward. With dx and
        // dy both non-zero the nearer wall wins, e.g. a centre ray toward (+2, +1) on a 100×40 box
        // stops at the top or bottom wall first, at t = 20.
        var t = Double.MAX_VALUE
        if (dx > 0) t = min(t, (node.x + node.w - ox) / dx)
        if (dx < 0) t = min(t, (node.x - ox) / dx)
        if (dy > 0) t = min(t, (node.y + node.h - oy) / dy)
        if (dy < 0) t = min(t, (node.y - oy) / dy)
        return Pair(ox + dx * t, oy + dy * t)
    }

    /**
     * Splits a node's label into compartments, the class-box convention: the
     * first line is the name box, the remaining lines fill the boxes below,
     * and every `--` line opens a further box.
     */
    fun compartments(label: String): List<List<String>> {
        val lines = label.replace("\r\n", "\n").split('\n')
        // split always returns at least one element, so first() cannot fail, even on an empty
        // label.
        val name = listOf(lines.first())
        val rest = lines.drop(1)
        // A single-line label has only the name compartment.
        if (rest.isEmpty()) return listOf(name)
        // The list starts with one empty compartment so lines before any `--` have somewhere to
        // go.
        val parts = mutableListOf(mutableListOf<String>())
        for (line in rest) {
            // Surrounding spaces are ignored, so " -- " also opens a new compartment.
            if (line.trim() == "--") parts.add(mutableListOf()) else parts.last().add(line)
        }
        // a caption already opening with `--` must not paint an empty first
        // compartment above the rule
        if (parts.first().isEmpty() && rest.first().trim() == "--") parts.removeAt(0)
        return listOf(name) + parts
    }
}

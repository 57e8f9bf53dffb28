package io.telrarel.orknux.server.embedded

import java.awt.BasicStroke
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.PathIterator
import java.awt.geom.Rectangle2D
import java.io.StringReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.hypot
import org.apache.batik.parser.AWTPathProducer
import org.apache.batik.parser.AWTPolygonProducer
import org.apache.batik.parser.AWTPolylineProducer
import org.apache.batik.parser.AWTTransformProducer
import org.apache.batik.parser.LengthHandler
import org.apache.batik.parser.LengthParser
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The geometry of an SVG document, straight off the DOM: shape sizes, path `d`, points, transforms and
 * paint. Boxes are in the root's user units; [scale] says how many millimetres one of them is.
 */
class SvgGeometry(private val document: Document) {

    private val transforms = IdentityHashMap<Element, AffineTransform>()

    /**
     * Shapes in document order. Nothing inside a `defs`, `clipPath`, `mask`, `symbol`, `pattern`,
     * `marker`, gradient or `filter` is collected.
     */
    fun drawable(): List<Element> {
        val found = mutableListOf<Element>()
        fun walk(node: Node) {
            var child = node.firstChild
            while (child != null) {
                if (child is Element) {
                    val name = local(child)
                    if (name in DRAWABLE) found += child
                    // A shape's own children are walked too, so nothing under it is missed.
                    if (name !in NOT_DRAWN_HERE) walk(child)
                }
                child = child.nextSibling
            }
        }
        // A document with no root yields no shapes.
        val root = document.documentElement ?: return found
        // The walk only looks at children, so the root is checked on its own.
        if (local(root) in DRAWABLE) found += root
        walk(root)
        return found
    }

    /**
     * The bounding box of each element, carried through its transform, and with its stroke when
     * [stroke] is set.
     *
     * [Measurement.skipped] counts, by reason, the elements that were not measured.
     */
    fun measure(elements: List<Element>, stroke: Boolean): Measurement {
        val skipped = LinkedHashMap<String, Int>()
        fun skip(why: String) {
            skipped[why] = (skipped[why] ?: 0) + 1
        }
        val shapes = elements.mapNotNull { element ->
            val tag = local(element)
            if (tag !in DRAWABLE) {
                skip("$tag is not a shape this measures")
                return@mapNotNull null
            }
            val shape = try {
                shapeOf(element, tag)
            } catch (unreadable: Exception) {
                // Any parse failure from the Batik producers skips just this element and does not
                // stop the rest.
                skip("$tag whose geometry could not be read")
                return@mapNotNull null
            }
            // A percentage, em or ex, or a missing size, leaves no shape to measure.
            if (shape == null) {
                skip("$tag with a length in %, em or ex, or no geometry")
                return@mapNotNull null
            }
            // SVG's initial fill is black and initial stroke is none, so an unpainted shape still
            // counts as filled.
            val filled = paint(element, "fill", "black") != "none"
            val stroked = paint(element, "stroke", "none") != "none"
            // A stroke width that is missing, unparsable, in %, em or ex, or not positive means no
            // stroke is measured.
            val width = if (stroked) lengthOf(paint(element, "stroke-width", "1"))
                ?.takeIf { it > 0 } else null

            // With the stroke asked for, the box covers both the stroked outline and the shape it outlines.
            val painted = if (stroke && width != null) {
                BasicStroke(width.toFloat(), capOf(element), joinOf(element)).createStrokedShape(shape)
            } else shape
            val box = try {
                ctm(element).createTransformedShape(painted).bounds2D
            } catch (unreadable: Exception) {
                skip("$tag whose geometry could not be read")
                return@mapNotNull null
            }
            // The stroked outline of a thin stroke can sit inside the fill's box, so the plain
            // shape's box is joined in too.
            val area = if (stroke && width != null) {
                box.createUnion(ctm(element).createTransformedShape(shape).bounds2D)
            } else box

            val id = element.getAttribute("id").ifEmpty { null }
            val paintName = when {
                filled && stroked -> "fill+stroke"
                filled -> "fill"
                stroked -> "stroke"
                else -> "none"
            }
            Measured(element, tag, id, area, paintName)
        }
        return Measurement(shapes, skipped)
    }

    private fun shapeOf(element: Element, tag: String): Shape? = when (tag) {
        // A percentage, em or ex has no size without the coordinate system it scales against, and this
        // does not have the viewport to resolve it. So it resolves no shape: defaulting the radius to
        // zero would report a shape that is not there, at the centre of its viewport.
        "rect" -> Rectangle2D.Double(
            position(element, "x") ?: return null, position(element, "y") ?: return null,
            attribute(element, "width") ?: return null, attribute(element, "height") ?: return null,
        )
        "circle" -> {
            val r = attribute(element, "r") ?: return null
            val cx = position(element, "cx") ?: return null
            val cy = position(element, "cy") ?: return null
            Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r)
        }
        "ellipse" -> {
            val rx = attribute(element, "rx") ?: return null
            val ry = attribute(element, "ry") ?: return null
            val cx = position(element, "cx") ?: return null
            val cy = position(element, "cy") ?: return null
            Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry)
        }
        "line" -> Line2D.Double(
            position(element, "x1") ?: return null, position(element, "y1") ?: return null,
            position(element, "x2") ?: return null, position(element, "y2") ?: return null,
        )
        "polygon" -> element.getAttribute("points").takeIf { it.isNotBlank() }
            ?.let { AWTPolygonProducer.createShape(StringReader(it), PathIterator.WIND_NON_ZERO) }
        "polyline" -> element.getAttribute("points").takeIf { it.isNotBlank() }
            ?.let { AWTPolylineProducer.createShape(StringReader(it), PathIterator.WIND_NON_ZERO) }
        "path" -> element.getAttribute("d").takeIf { it.isNotBlank() }
            ?.let { AWTPathProducer.createShape(StringReader(it), PathIterator.WIND_NON_ZERO) }
        else -> null
    }

    /**
     * The transform from a shape's own user space to the root's, accumulated parent by parent.
     * Memoised per element.
     */
    fun ctm(element: Element): AffineTransform =
        transforms.getOrPut(element) {
            // A copy of the parent's transform, because concatenate below changes it in place and
            // the parent's memoised entry must stay as it is.
            val above = (element.parentNode as? Element)?.let { AffineTransform(ctm(it)) }
                ?: AffineTransform()
            element.getAttribute("transform").takeIf { it.isNotBlank() }?.let {
                // concatenate, not preConcatenate: SVG composes parent ∘ child, parent applied last.
                above.concatenate(AWTTransformProducer.createAffineTransform(it))
            }
            // An element with no parent element, or a parent that is not one, starts from the
            // identity.
            above
        }

    /**
     * A paint property, from the `style` attribute's declarations before the presentation attribute, and
     * walked up the ancestors as SVG inherits it. A `<style>` block does not resolve here.
     */
    private fun paint(element: Element, property: String, initial: String): String {
        var e: Element? = element
        while (e != null) {
            // The nearest ancestor that declares the property wins, even when its value is
            // "inherit" or "currentcolor", which come back as written.
            declared(e, property)?.let { return it }
            e = e.parentNode as? Element
        }
        return initial
    }

    private fun declared(element: Element, property: String): String? {
        // The style attribute is searched before the presentation attribute. When it declares the
        // property more than once, the first declaration is used.
        element.getAttribute("style").takeIf { it.isNotBlank() }?.split(';')?.forEach { declaration ->
            val name = declaration.substringBefore(':', "").trim()
            if (name.equals(property, ignoreCase = true)) {
                // Values are lowercased, so callers compare them with lowercase keywords such as
                // "none" and "round".
                return declaration.substringAfter(':').trim().removeSuffix("!important").trim().lowercase()
            }
        }
        // An empty attribute counts as not declared, so the walk goes on to the parent.
        return element.getAttribute(property).trim().lowercase().ifEmpty { null }
    }

    private fun capOf(element: Element): Int = when (paint(element, "stroke-linecap", "butt")) {
        "round" -> BasicStroke.CAP_ROUND
        "square" -> BasicStroke.CAP_SQUARE
        else -> BasicStroke.CAP_BUTT
    }

    private fun joinOf(element: Element): Int = when (paint(element, "stroke-linejoin", "miter")) {
        "round" -> BasicStroke.JOIN_ROUND
        "bevel" -> BasicStroke.JOIN_BEVEL
        else -> BasicStroke.JOIN_MITER
    }

    /** A geometric attribute in user units. A `%`, `em` or `ex` has no size and reports as nothing. */
    private fun attribute(element: Element, name: String): Double? {
        val value = element.getAttribute(name)
        if (value.isBlank()) return null
        return lengthOf(value)
    }

    /** A position attribute in user units: 0 when missing, nothing for a `%`, `em` or `ex`. */
    private fun position(element: Element, name: String): Double? {
        val value = element.getAttribute(name)
        if (value.isBlank()) return 0.0
        return lengthOf(value)
    }

    /**
     * How many millimetres one user unit is, read off the root's `width` and `height` over its `viewBox`.
     * Without a `viewBox` a user unit is a CSS pixel.
     *
     * null when neither `width` nor `height` is in an absolute unit.
     */
    fun scale(): Scale? {
        val root = document.documentElement ?: return null
        val width = Length.of(root.getAttribute("width"))
        val height = Length.of(root.getAttribute("height"))
        val box = root.getAttribute("viewBox").trim().split(Regex("[\\s,]+"))
            .mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 4 && it[2] > 0 && it[3] > 0 }

        val mmWide = width?.millimetres()
        val mmHigh = height?.millimetres()
        if (mmWide == null && mmHigh == null) return null
        // The viewBox must have four numbers and a positive width and height, or it counts as
        // absent.
        if (box == null) return Scale(
            MM_PER_PX, MM_PER_PX,
            "no viewBox, so a user unit is a CSS pixel, ${fmt(MM_PER_PX)} mm",
        )

        // Millimetres per user unit along each axis. For example width="210mm" over a viewBox 0 0
        // 840 1188 gives 0.25.
        val x = mmWide?.div(box[2])
        val y = mmHigh?.div(box[3])
        // When only one of width and height is absolute, its scale stands for both axes. The check
        // above makes sure at least one is non-null.
        return Scale(
            x ?: y!!, y ?: x!!,
            "width=\"${root.getAttribute("width")}\" height=\"${root.getAttribute("height")}\" " +
                "over viewBox=\"${root.getAttribute("viewBox").trim()}\"",
        )
    }

    /** A length as written: its number and its unit. */
    data class Length(val value: Double, val unit: String) {
        companion object {
            /** Null for a blank length or one that does not parse. */
            fun of(said: String?): Length? {
                if (said.isNullOrBlank()) return null
                // The handler's callbacks fill these in while the parser runs. No unit callback
                // leaves the unit empty, which userUnits treats as px.
                var value = 0f
                var unit = ""
                val handler = object : LengthHandler {
                    override fun startLength() {}
                    override fun lengthValue(v: Float) { value = v }
                    override fun em() { unit = "em" }
                    override fun ex() { unit = "ex" }
                    override fun `in`() { unit = "in" }
                    override fun cm() { unit = "cm" }
                    override fun mm() { unit = "mm" }
                    override fun pc() { unit = "pc" }
                    override fun pt() { unit = "pt" }
                    override fun px() { unit = "px" }
                    override fun percentage() { unit = "%" }
                    override fun endLength() {}
                }
                return runCatching {
                    val parser = LengthParser().apply { setLengthHandler(handler) }
                    parser.parse(said.trim())
                    // The text itself keeps the full precision the parser's float drops.
                    val number = said.trim().removeSuffix(unit).trim().toDoubleOrNull() ?: value.toDouble()
                    Length(number, unit)
                }.getOrNull()
            }
        }

        /** Null for a unit with no absolute size. */
        fun millimetres(): Double? = when (unit) {
            "mm" -> value
            "cm" -> value * 10
            "in" -> value * 25.4
            "pt" -> value * 25.4 / 72
            "pc" -> value * 25.4 / 6
            else -> null
        }

        fun userUnits(): Double? = when (unit) {
            "", "px" -> value
            else -> millimetres()?.let { it / MM_PER_PX }
        }
    }

    data class Measured(
        val element: Element,
        val tag: String,
        val id: String?,
        val box: Rectangle2D,
        val paint: String,
    ) {
        val centreX: Double get() = box.centerX
        val centreY: Double get() = box.centerY
    }

    /** The measured shapes, and how many elements were skipped per reason, in the order first met. */
    data class Measurement(val shapes: List<Measured>, val skipped: Map<String, Int>)

    data class Scale(val mmPerUnitX: Double, val mmPerUnitY: Double, val from: String) {
        /**
         * The two scales are compared with a relative tolerance, so the test does not depend on
         * the magnitude of the unit.
         */
        val uniform: Boolean
            get() = abs(mmPerUnitX - mmPerUnitY) <= 1e-9 * maxOf(mmPerUnitX, mmPerUnitY)
    }

    companion object {
        val DRAWABLE = setOf("path", "rect", "circle", "ellipse", "line", "polyline", "polygon")

        /** Containers whose children are not painted where they stand, so the walk does not enter them. */
        private val NOT_DRAWN_HERE = setOf(
            "defs", "clipPath", "mask", "symbol", "pattern", "marker",
            "linearGradient", "radialGradient", "filter",
        )

        /** Below this, two shapes are the same shape and a distance between them is meaningless. */
        private const val SAME_PLACE = 1e-6

        /** Millimetres in one CSS pixel, 25.4 / 96. */
        const val MM_PER_PX = 0.26458333333333334

        /** Node names are case-sensitive and may carry a namespace prefix the document chose. */
        fun local(element: Element): String = element.localName ?: element.nodeName.substringAfter(':')

        fun lengthOf(said: String): Double? = Length.of(said)?.userUnits()

        fun fmt(value: Double): String =
            BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

        /** Minimum distance between two boxes. 0 when they touch or overlap. */
        fun gap(a: Rectangle2D, b: Rectangle2D): Double {
            // The separation on each axis is zero when the boxes overlap on it. Boxes 3 apart in x
            // and 4 apart in y give a gap of 5.
            val dx = maxOf(0.0, maxOf(b.minX - a.maxX, a.minX - b.maxX))
            val dy = maxOf(0.0, maxOf(b.minY - a.maxY, a.minY - b.maxY))
            return hypot(dx, dy)
        }

        /**
         * For each box, the distance between its centre and the nearest other centre, ignoring centres
         * within [SAME_PLACE]. Empty for fewer than two boxes.
         */
        fun nearest(boxes: List<Rectangle2D>): DoubleArray {
            if (boxes.size < 2) return DoubleArray(0)
            // By centre-x, so the search in each direction stops once the x distance alone is too large.
            val xs = boxes.indices.sortedBy { boxes[it].centerX }
            val out = DoubleArray(boxes.size)
            for (p in xs.indices) {
                val a = boxes[xs[p]]
                var best = Double.POSITIVE_INFINITY
                // Scan right then left from the box's place in x order; each direction stops on
                // its own.
                for (step in listOf(1, -1)) {
                    var q = p + step
                    while (q in xs.indices) {
                        val b = boxes[xs[q]]
                        val dx = abs(b.centerX - a.centerX)
                        // Sorted by centre-x, every later box in this direction is at least this
                        // far in x alone, so none can beat the current best.
                        if (dx >= best) break
                        val d = hypot(dx, b.centerY - a.centerY)
                        // Coincident centres are skipped, so a box whose only neighbours sit on
                        // top of it reports infinity.
                        if (d > SAME_PLACE) best = minOf(best, d)
                        q += step
                    }
                }
                out[xs[p]] = best
            }
            return out
        }

        /** How many boxes share their rounded centre with at least one other. */
        fun coincident(boxes: List<Rectangle2D>): Int =
            boxes.groupingBy { (it.centerX * 10).toLong() to (it.centerY * 10).toLong() }
                .eachCount().values.filter { it > 1 }.sum()

        /**
         * The [most] closest pairs of boxes that do not touch, nearest first, kept in a heap. The second
         * value counts the pairs that touch or overlap.
         */
        fun closest(boxes: List<Rectangle2D>, most: Int): Pair<List<Gap>, Int> {
            val xs = boxes.indices.sortedBy { boxes[it].minX }
            // A max-heap on gap: its head is the worst of the kept pairs, the one to drop when a
            // nearer pair is found.
            val kept = PriorityQueue<Gap>(compareByDescending { it.gap })
            var touching = 0
            for (p in xs.indices) {
                val a = boxes[xs[p]]
                for (q in p + 1 until xs.size) {
                    val b = boxes[xs[q]]
                    // Boxes are sorted by minX, so once b starts farther right of a's right edge
                    // than the worst kept gap, no later b can do better and the scan stops. Until
                    // the heap holds [most] pairs there is no bound.
                    if (b.minX - a.maxX > if (kept.size < most) Double.POSITIVE_INFINITY else kept.peek().gap) break
                    val g = gap(a, b)
                    if (g <= 0.0) touching++
                    else if (kept.size < most) kept.add(Gap(xs[p], xs[q], g))
                    else if (g < kept.peek().gap) { kept.poll(); kept.add(Gap(xs[p], xs[q], g)) }
                }
            }
            return kept.sortedWith(compareBy { it.gap }) to touching
        }

        data class Gap(val a: Int, val b: Int, val gap: Double)

        /** Connected components of boxes no farther apart than [within], by position alone. */
        fun groups(boxes: List<Rectangle2D>, within: Double): List<List<Int>> {
            val parent = IntArray(boxes.size) { it }
            fun root(i: Int): Int {
                var r = i
                // Path halving: each step points a node at its grandparent, keeping later lookups
                // short.
                while (parent[r] != r) { parent[r] = parent[parent[r]]; r = parent[r] }
                return r
            }
            val xs = boxes.indices.sortedBy { boxes[it].minX }
            for (p in xs.indices) {
                val a = boxes[xs[p]]
                for (q in p + 1 until xs.size) {
                    val b = boxes[xs[q]]
                    // Boxes are sorted by minX, so a later box starting more than [within] right
                    // of a's right edge is out of reach, and so is every box after it.
                    if (b.minX - a.maxX > within) break
                    if (gap(a, b) <= within) {
                        val ra = root(xs[p]); val rb = root(xs[q])
                        if (ra != rb) parent[ra] = rb
                    }
                }
            }
            /**
             * Each group lists its indices in ascending order, and groups come in order of their
             * smallest index, so the output does not depend on union order.
             */
            return boxes.indices.groupBy(::root).values.map { it.sorted() }
                .sortedBy { it.first() }
        }

        fun median(values: DoubleArray): Double {
            // NaN for no values, so an empty set never looks like a distance of zero.
            if (values.isEmpty()) return Double.NaN
            val s = values.sorted(); val m = s.size / 2
            // For an even count this is the mean of the two middle values, e.g. [1, 2, 4, 8] gives
            // 3.
            return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
        }
    }
}

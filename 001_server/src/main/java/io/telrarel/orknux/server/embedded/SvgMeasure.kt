/*
 * Answers a JSON request about a stored SVG with a JSON string of element bounding boxes, in user
 * units or, when asked and derivable, millimetres. The stored file is loaded, the elements are
 * chosen by an XPath `select` or as the drawn elements, they are measured through SvgGeometry, and
 * a scale taken from the same document converts every figure on its way out. Rows are paged by
 * offset and limit, while extent, proximity groups and the sizes, pitch and spacing summaries
 * always look at all kept shapes. Each refusal comes back as a JSON object holding only an `error`
 * text, never as a thrown exception.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import java.awt.geom.Rectangle2D
import java.math.BigDecimal
import java.math.RoundingMode
import org.springframework.stereotype.Component
import org.w3c.dom.Element
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Read-only geometry for file-backed SVGs: the boxes that say what is drawn where, in
 * the coordinates the SVG declares (absolute millimetres only where its width/height say
 * what a unit is, and only asked for).
 */
@Component
class SvgMeasure(
    private val files: StoredFiles,
    private val tuning: Tuning,
    private val mapper: ObjectMapper
) {

    /**
     * The steps run in a fixed order: load, choose, measure, check units, filter by size, page,
     * then derive. Each early return yields a refusal string.
     */
    fun run(asked: JsonNode, sessionId: Long?): String {
        val file = xmlFile(files, tuning, text(asked, KEY), sessionId)
        if (file is Loaded.Refused) return refusal(file.reason)
        val bytes = (file as Loaded.File).bytes

        // `select` measures what an XPath chose instead of each drawn element.
        val select = text(asked, SELECT)?.trim()?.takeIf { it.isNotEmpty() }
        // `namespacesBlind` can only be true on the `select` path; the drawn-element path always
        // passes false.
        val (root, elements, namespacesBlind) = try {
            if (select != null) {
                val query = HostileXml.query(bytes, select)
                // An XPath that yields a number, string or boolean is not `Nodes` and is refused.
                // Chosen non-element nodes such as attributes or text are dropped by the filter
                // below.
                val chosen = (query.answer as? HostileXml.Answer.Nodes)?.nodes
                    ?: return refusal("select has to choose elements, and that expression answers a value.")
                Triple(query.document, chosen.filterIsInstance<Element>(), query.namespacesIgnored)
            } else {
                val document = HostileXml.parse(bytes)
                Triple(document, SvgGeometry(document).drawable(), false)
            }
        } catch (e: HostileXml.Refused) {
            // A parser refusal without a message becomes an error with empty text.
            return refusal(e.message.orEmpty())
        }
        val geometry = SvgGeometry(root)

        // Stroke counts in the boxes unless `stroke` is boolean false or the string "false"; a
        // missing key keeps it.
        val withStroke = !switchedOff(asked, STROKE)
        val measured = geometry.measure(elements, withStroke)
        // Copied into a mutable map so the max_size count can be added while keeping the order of
        // the existing reasons.
        val skipped = LinkedHashMap(measured.skipped)
        val scale = geometry.scale()
        val inMm = XmlCapability.flag(asked, MM)
        // Millimetres are refused outright when the root gives no absolute unit, rather than
        // silently answering in user units.
        if (inMm && scale == null) {
            return refusal(
                "This SVG does not say how large a user unit is - its width and height carry no " +
                        "absolute unit - so there are no millimetres to answer in."
            )
        }
        // `scale!!` cannot be null here, because the check above returned whenever `inMm` held
        // with no scale.
        if (inMm && !scale!!.uniform) {
            return refusal(
                "This SVG's user unit is ${scale.mmPerUnitX} mm across and ${scale.mmPerUnitY} mm " +
                        "down, so one millimetre figure would be wrong; ask in user units."
            )
        }
        // Boxes leave here in millimetres when asked and the scale is known, in user
        // units otherwise.
        val factor = if (inMm) scale!!.mmPerUnitX else 1.0
        // Precision is clamped, so 12 becomes 9 and -1 becomes 0; when absent, 4 places are used.
        val decimals = XmlCapability.number(asked, PRECISION)?.coerceIn(0, 9) ?: CALLER_DECIMALS
        // max_size is in the answer's units, so it filters before the scale is applied.
        val maxSize = number(asked, MAX_SIZE)?.takeIf { it > 0 }?.let { it / factor }
        // A shape is kept when the larger of its width and height is within the cap.
        val shapes = maxSize?.let { cap ->
            measured.shapes.filter { maxOf(it.box.width, it.box.height) <= cap }
        } ?: measured.shapes
        if (shapes.size < measured.shapes.size) {
            skipped["larger than max_size"] =
                measured.shapes.size - shapes.size
        }
        val boxes = shapes.map { it.box }

        // Offset is floored at 0 and limit is clamped to 0..most, so limit 0 lists no rows while
        // counts and summaries stay complete.
        val most = tuning.get(Tunable.XML_MATCHES_MOST)
        val offset = XmlCapability.number(asked, OFFSET)?.coerceAtLeast(0) ?: 0
        val limit = (XmlCapability.number(asked, LIMIT) ?: most).coerceIn(0, most)
        val out = linkedMapOf<String, Any>()
        out[COUNT] = shapes.size
        if (skipped.isNotEmpty()) out["skipped"] = skipped
        if (namespacesBlind) out["namespaces"] = "select matched with namespaces ignored"
        out["units"] = if (inMm) "mm" else "user units"
        out["scale"] = scale?.let {
            linkedMapOf(
                "mmPerUnit" to if (it.uniform) it.mmPerUnitX else listOf(it.mmPerUnitX, it.mmPerUnitY),
                "from" to it.from
            )
        } ?: "not given: the root's width and height carry no absolute unit"
        if (boxes.isNotEmpty()) {
            // The extent starts from a copy of the first box and unions every kept shape, not only
            // the shapes on the current page.
            val all = boxes.drop(1).fold(boxes.first().bounds2D) { acc, box -> acc.createUnion(box) }
            out["extent"] = box(all) { roundTo(factor, decimals, it) }
        }
        out["columns"] = listOf("n", "element", "id", "paint", "x", "y", "width", "height")
        // `more` is said only when paging stopped a row that exists.
        val page = shapes.withIndex().drop(offset).take(limit)
        out["rows"] = page.map { (i, shape) ->
            listOf(
                i + 1, shape.tag, shape.id, shape.paint,
                roundTo(factor, decimals, shape.box.x), roundTo(factor, decimals, shape.box.y),
                roundTo(factor, decimals, shape.box.width), roundTo(factor, decimals, shape.box.height)
            )
        }
        // For 120 shapes, offset 50 and limit 50, end is 100 and the answer reports 20 more rows
        // starting at offset 100.
        val end = offset + page.size
        if (limit > 0 && end < shapes.size) {
            out["more"] = "${shapes.size - end} more rows; pass $OFFSET $end for the next ones, or $LIMIT 0 for none"
        }

        // Derived answers always look at every shape, whatever the paging window.
        val asks = statsAsked(asked)
        // Lazy, so nearest-neighbour distances are computed only if proximity grouping or pitch
        // needs them. Non-finite distances are dropped first.
        val nearest by lazy {
            SvgGeometry.nearest(boxes).filter { d -> d.isFinite() }.toDoubleArray()
        }
        // `group_by` is matched after trimming and lowercasing.
        if (text(asked, GROUP_BY)?.trim()?.lowercase() == PROXIMITY) {
            // A given gap is in the answer's units, so it is scaled back into user units.
            // Unstated, it is a share of the median nearest-neighbour pitch; the rule is
            // said out loud.
            val gap = (number(asked, GAP)?.let { it / factor }) ?: run {
                (SvgGeometry.median(nearest) * tuning.get(Tunable.SVG_GROUP_GAP_PERCENT) / 100.0)
                    .takeIf { it.isFinite() } ?: 0.0
            }
            val groups = SvgGeometry.groups(boxes, gap)
            // Groups hold indices into `boxes`. They are limited by `limit` but ignore `offset`,
            // and `first n` is the group's first index plus one, matching row numbering.
            val rows = groups.withIndex().take(limit).map { (i, group) ->
                val extent = group.drop(1).fold(boxes[group.first()].bounds2D) { acc, m ->
                    acc.createUnion(boxes[m])
                }
                // Spacing vs size, per feature: the gap between neighbouring centres inside
                // the group, against the box size above.
                val pitch = SvgGeometry.median(
                    SvgGeometry.nearest(group.map { boxes[it] }).filter { it.isFinite() }.toDoubleArray()
                )
                // Pitch is null when the group has no finite neighbour distance, so roundTo is
                // never given a non-finite value.
                listOf(i + 1, group.size, roundTo(factor, decimals, extent.x), roundTo(factor, decimals, extent.y),
                    roundTo(factor, decimals, extent.width), roundTo(factor, decimals, extent.height),
                    if (pitch.isFinite()) roundTo(factor, decimals, pitch) else null, group.first() + 1)
            }
            // The gap is reported back in the answer's units. `sizes` pairs each group size with
            // how many groups have it, ordered by size.
            out["groups"] = linkedMapOf(
                GAP to roundTo(factor, decimals, gap),
                "gapFrom" to if (number(asked, GAP) != null) "given"
                    else "${tuning.get(Tunable.SVG_GROUP_GAP_PERCENT)}% of the median nearest-neighbour pitch",
                COUNT to groups.size,
                "sizes" to groups.groupingBy { it.size }.eachCount().toSortedMap().map { listOf(it.key, it.value) },
                "columns" to listOf("group", "elements", "x", "y", "width", "height", "pitch", "first n"),
                "rows" to rows
            ).also { built ->
                if (groups.size > rows.size) built["more"] = "${groups.size - rows.size} more groups not listed"
            }
        }
        if (STAT_SIZES in asks) {
            // Keys are rounded in answer units, so boxes that differ below the chosen precision
            // count as one size. Order is by count descending, then by width, then by height.
            val byBox = shapes.groupingBy {
                roundTo(factor, decimals, it.box.width) to roundTo(factor, decimals, it.box.height)
            }.eachCount().entries.sortedWith(compareByDescending<Map.Entry<Pair<Double, Double>, Int> > { it.value }
                .thenBy { it.key.first }.thenBy { it.key.second })
            out[STAT_SIZES] = linkedMapOf(
                "distinct" to byBox.size,
                "columns" to listOf("width", "height", "count"),
                "rows" to byBox.take(limit.coerceAtLeast(1)).map { listOf(it.key.first, it.key.second, it.value) }
            )
        }
        // Distances are rounded before counting, so near-equal pitches share one histogram row,
        // and the rows are ordered by how often each occurs.
        if (STAT_PITCH in asks && nearest.isNotEmpty()) {
            val distances = nearest
            val histogram = distances.map { roundTo(factor, decimals, it) }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            out[STAT_PITCH] = linkedMapOf(
                "min" to roundTo(factor, decimals, distances.min()),
                "median" to roundTo(factor, decimals, SvgGeometry.median(distances)),
                "max" to roundTo(factor, decimals, distances.max()),
                "distinct" to histogram.size,
                "coincident" to SvgGeometry.coincident(boxes),
                "note" to "centre to centre to the nearest shape at another place; coincident counts shapes drawn on the same spot as another",
                "columns" to listOf("pitch", "count"),
                // The spread, not only the three ends.
                "rows" to histogram.take(limit.coerceAtLeast(1)).map { listOf(it.key, it.value) }
            )
        }
        // Spacing needs at least two boxes. `minGap` is taken from the first pair, and `a` and `b`
        // are shape indices shifted to the same 1-based n as the rows.
        if (STAT_SPACING in asks && boxes.size > 1) {
            val (pairs, touching) = SvgGeometry.closest(boxes, limit.coerceAtLeast(1))
            out[STAT_SPACING] = linkedMapOf(
                "minGap" to pairs.firstOrNull()?.gap?.let { roundTo(factor, decimals, it) },
                "touchingPairs" to touching,
                "columns" to listOf("gap", "a", "b", "a id", "b id"),
                "rows" to pairs.map { listOf(roundTo(factor, decimals, it.gap), it.a + 1, it.b + 1,
                    shapes[it.a].id, shapes[it.b].id) },
                "note" to "edge to edge between boxes; a pair that touches or overlaps is counted, not listed"
            )
        }
        return mapper.writeValueAsString(out)
    }

    /** `stats: ["sizes", "pitch"]` - which summaries the caller asked for. */
    private fun statsAsked(asked: JsonNode): Set<String> {
        // Accepts an array of strings, one comma-separated string, or `true` for everything. "all"
        // anywhere in the list expands to all three summaries; for example "Sizes, pitch" gives
        // {sizes, pitch}.
        val node = asked.path(STATS)
        val listed = when {
            node.isArray -> node.values().mapNotNull { if (it.isString) it.stringValue() else null }
            node.isString -> node.stringValue().split(',')
            node.isBoolean && node.booleanValue() -> listOf(ALL)
            else -> emptyList()
        }.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        return if (ALL in listed) setOf(STAT_SIZES, STAT_PITCH, STAT_SPACING) else listed.toSet()
    }

    /**
     * Only an explicit boolean false or a "false" string, in any letter case, switches an option
     * off.
     */
    private fun switchedOff(node: JsonNode, name: String): Boolean {
        val value = node.path(name)
        return value.isBoolean && !value.booleanValue() ||
            (value.isString && value.stringValue().trim().equals("false", ignoreCase = true))
    }

    /**
     * Yields null for a missing or non-string value, so numbers given for text keys are ignored.
     */
    private fun text(node: JsonNode, name: String): String? = node.path(name).takeIf { it.isString }?.stringValue()

    /** A number arrives as a JSON number or as a string such as "30.5". */
    private fun number(node: JsonNode, name: String): Double? {
        // A string that does not parse as a number, such as "abc", yields null, just as a missing
        // key does.
        val value = node.path(name)
        return when {
            value.isNumber -> value.doubleValue()
            value.isString -> value.stringValue().trim().toDoubleOrNull()
            else -> null
        }
    }

    /** x/y/width/height, each rounded inside. */
    private fun box(rect: Rectangle2D, n: (Double) -> Double): LinkedHashMap<String, Double> =
        linkedMapOf("x" to n(rect.x), "y" to n(rect.y), "width" to n(rect.width), "height" to n(rect.height))

    /**
     * Every refusal shares this single-key shape, so callers can tell errors apart from answers.
     */
    private fun refusal(says: String): String = mapper.writeValueAsString(mapOf("error" to says))


    companion object {
        /** Scales a user-unit figure by [factor] and rounds it half-up to [decimals] places. */
        fun roundTo(factor: Double, decimals: Int, value: Double): Double =
            BigDecimal(value * factor).setScale(decimals, RoundingMode.HALF_UP).toDouble()

        // These keys name the request fields; `count` also names an answer field.
        const val KEY = "key"
        const val SELECT = "select"
        const val STROKE = "stroke"
        const val MM = "mm"
        const val PRECISION = "precision"
        const val OFFSET = "offset"
        const val LIMIT = "limit"
        const val GROUP_BY = "group_by"
        const val PROXIMITY = "proximity"
        const val GAP = "gap"
        const val MAX_SIZE = "max_size"
        const val STATS = "stats"
        const val STAT_SIZES = "sizes"
        const val STAT_PITCH = "pitch"
        const val STAT_SPACING = "spacing"
        const val ALL = "all"
        const val COUNT = "count"

        // Decimal places used when the request gives no precision.
        private const val CALLER_DECIMALS = 4
    }
}

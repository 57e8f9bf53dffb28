package io.telrarel.orknux.server.diagram

/**
 * A connection between two elements. It says how the two elements are joined
 * in the drawing: line style, marker ends, routing and label.
 *
 * [id] is this link's own identity, so a second link between the same two
 * elements is a different one.
 *
 * [points] is the routed path. An empty list means a straight line between the
 * elements.
 */
data class DiagramLink(
    val id: String,
    val from: String,
    val to: String,
    val label: String? = null,
    val line: DiagramLineStyle = DiagramLineStyle.SOLID,
    val start: DiagramEndStyle = DiagramEndStyle.NONE,
    val end: DiagramEndStyle = DiagramEndStyle.ARROW,
    val routing: DiagramRouting = DiagramRouting.STRAIGHT,
    val layer: String? = null,
    /** The routed path, as (x, y) points. Empty means a straight line between the elements. */
    val points: List<Pair<Int, Int>> = emptyList(),
    /** Where along the link the label sits. Absent means the default position. */
    val labelAt: Double? = null,
    /**
     * The wire's own line colour. Absent - the default colour.
     */
    val color: String? = null,
    /**
     * The wire's stroke weight. Absent - the renderer's default.
     */
    val width: Int? = null,
    /**
     * The face of the source element the wire leaves from, or absent for the default.
     */
    val fromSide: DiagramSide? = null,
    /** As [fromSide] but for the element the wire points to. */
    val toSide: DiagramSide? = null,
    /**
     * Where along a face the source anchors, or absent for the default.
     */
    val fromAt: Double? = null,
    /** As [fromAt] but for the element the wire points to. */
    val toAt: Double? = null,
) {
    /**
     * Derived on every read from the line and the two ends, so it never drifts from them after a
     * copy().
     */
    val kind: DiagramEdgeKind
        get() = DiagramEdgeKind.nearest(line, start, end)

    /** Whether this link carries a routed path rather than a straight line. */
    val routed: Boolean
        get() = routing == DiagramRouting.ORTHOGONAL && points.isNotEmpty()

    companion object {
        /** The most points a link's route may carry. */
        const val MOST_POINTS = 64

        /** The persisted form: space-separated `x,y` pairs, or absent when there are none. */
        fun writePoints(points: List<Pair<Int, Int>>): String? =
            if (points.isNotEmpty()) points.joinToString(" ") { "${it.first},${it.second}" } else null

        /** Reads the persisted form. Blank or malformed input is treated as no routing. */
        fun readPoints(stored: String?): List<Pair<Int, Int>> {
            // Null, empty and whitespace-only input all give no points, matching writePoints,
            // which stores absent for an empty route.
            if (stored.isNullOrBlank()) return emptyList()
            // Any line that fails to parse, such as a missing y, a non-number or an out-of-range
            // Int, drops the whole route rather than keeping the good pairs.
            return runCatching {
                // Splitting on runs of whitespace tolerates repeated spaces, tabs or newlines
                // between pairs, so "1,2  3,4" reads as two points.
                stored.trim().split(Regex("\\s+")).map { pair ->
                    val parts = pair.split(',').map { it.trim().toInt() }
                    // Only the first two numbers are kept, so "1,2,3" reads as (1, 2); a pair with
                    // one number throws and empties the route.
                    parts[0] to parts[1]
                }
            }.getOrDefault(emptyList())
        }

        /** A link of the given kind, its line and heads taken from the kind. */
        fun of(id: String, from: String, to: String, label: String?, kind: DiagramEdgeKind): DiagramLink =
            DiagramLink(id = id, from = from, to = to, label = label, line = kind.line, start = kind.start, end = kind.end)
    }
}

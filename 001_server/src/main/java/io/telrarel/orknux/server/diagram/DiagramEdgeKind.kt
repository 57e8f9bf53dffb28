package io.telrarel.orknux.server.diagram

/**
 * The named ways an edge is drawn. Each kind pairs a line style and two ends with the
 * relationship it reads as, given in [said].
 */
enum class DiagramEdgeKind(
    val key: String,
    val said: String,
    val line: DiagramLineStyle,
    val start: DiagramEndStyle,
    val end: DiagramEndStyle,
) {
    /**
     * The first entry is returned by byKey when keys collide, and nearest falls back to it when
     * the end is an arrow at one end only on a solid line.
     */
    ARROW(
        key = "arrow",
        said = "an arrow from one node to the other: calls, flows to, depends on",
        line = DiagramLineStyle.SOLID,
        start = DiagramEndStyle.NONE,
        end = DiagramEndStyle.ARROW,
    ),
    LINE(
        key = "line",
        said = "a plain line: is related to",
        line = DiagramLineStyle.SOLID,
        start = DiagramEndStyle.NONE,
        end = DiagramEndStyle.NONE,
    ),
    DASHED(
        key = "dashed",
        said = "a dashed arrow: optional, asynchronous, or happens sometimes",
        line = DiagramLineStyle.DASHED,
        start = DiagramEndStyle.NONE,
        end = DiagramEndStyle.ARROW,
    ),
    BOTH(
        key = "both",
        said = "an arrow at both ends: talks both ways",
        line = DiagramLineStyle.SOLID,
        start = DiagramEndStyle.ARROW,
        end = DiagramEndStyle.ARROW,
    );

    companion object {
        /**
         * The input is trimmed and lowercased before matching, so " Arrow " finds ARROW; null or
         * an unknown key gives null.
         */
        fun byKey(key: String?): DiagramEdgeKind? = entries.firstOrNull { it.key == key?.trim()?.lowercase() }

        /**
         * The closest named kind to an arbitrary line and ends triple.
         */
        fun nearest(line: DiagramLineStyle, start: DiagramEndStyle, end: DiagramEndStyle): DiagramEdgeKind =
            when {
                // Checks run in order: a triple with no end mark reads as LINE even if the start
                // has one or the line is dashed.
                end == DiagramEndStyle.NONE -> LINE
                // Any start mark with an end mark gives BOTH, whatever the line style.
                start != DiagramEndStyle.NONE -> BOTH
                line != DiagramLineStyle.SOLID -> DASHED
                else -> ARROW
            }
    }
}

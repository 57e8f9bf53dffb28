package io.telrarel.orknux.server.diagram

/**
 * How the edges of a diagram are routed.
 *
 * The key is the name callers pass; the said text is the phrase that describes the routing.
 */
enum class DiagramRouting(val key: String, val said: String) {
    /**
     * Keys must stay lowercase and distinct, since byKey lowercases its input and takes the first
     * match.
     */
    STRAIGHT("straight", "straight across, edge to edge"),

    ORTHOGONAL("right-angles", "in horizontal and vertical runs with right-angled turns, side to side"),

    CURVED("curved", "a smooth curve, side to side");

    companion object {
        /** The routing whose key matches [key], ignoring case and surrounding whitespace, or `null` when none does. */
        fun byKey(key: String?): DiagramRouting? =
            key?.trim()?.lowercase()?.let { wanted -> entries.firstOrNull { it.key == wanted } }
    }
}

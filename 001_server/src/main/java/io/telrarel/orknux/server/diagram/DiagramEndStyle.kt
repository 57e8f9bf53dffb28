package io.telrarel.orknux.server.diagram

/**
 * The mark drawn at one end of an edge. Every style carries the relationship it reads as,
 * given in [said]. NONE at both ends is a plain line.
 */
enum class DiagramEndStyle(
    val key: String,
    val said: String,
) {
    /**
     * Keys are the lowercase stored form; byKey matches them after trimming and lowercasing its
     * input.
     */
    NONE("none", "nothing"),
    ARROW("arrow", "a filled arrowhead: flows to, calls"),
    OPEN("open", "an open arrowhead: depends on, navigates to"),
    TRIANGLE("triangle", "a hollow triangle: inherits from, implements"),
    DIAMOND("diamond", "a hollow diamond, at the whole: aggregation, holds"),
    /**
     * The key uses a hyphen, unlike the constant name, so name-based lookup would miss it.
     */
    FILLED_DIAMOND("filled-diamond", "a filled diamond, at the whole: composition, owns"),
    CIRCLE("circle", "a small circle: an interface end, an optional link"),
    ;

    companion object {
        fun byKey(key: String?): DiagramEndStyle? = entries.firstOrNull { it.key == key?.trim()?.lowercase() }
    }
}

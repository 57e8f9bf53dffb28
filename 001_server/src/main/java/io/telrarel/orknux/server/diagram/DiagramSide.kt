package io.telrarel.orknux.server.diagram

/**
 * A side of an element.
 */
enum class DiagramSide(val key: String) {
    /**
     * Each key is lowercase, because byKey lowercases its input before it compares. A key written
     * with capitals could never match.
     */
    TOP("top"), RIGHT("right"), BOTTOM("bottom"), LEFT("left");

    /**
     * A null, blank or unknown key gives null and never throws, so callers decide what a missing
     * side means.
     */
    companion object {
        /** The side whose key matches, ignoring surrounding whitespace and case; null: none. */
        fun byKey(key: String?): DiagramSide? =
            entries.find { it.key == key?.trim()?.lowercase() }
    }
}

package io.telrarel.orknux.server.diagram

/** Where a label sits vertically inside its node. */
enum class DiagramTextValign(
    val key: String,
) {
    TOP("top"),
    MIDDLE("middle"),
    BOTTOM("bottom"),
    ;

    companion object {
        /** Resolves a key, ignoring case and surrounding spaces; "center" and "centre" also mean MIDDLE, anything else gives null. */
        fun byKey(key: String?): DiagramTextValign? {
            if (key == null) return null
            // A blank key trims to empty, matches nothing, and gives null.
            val said = key.trim().lowercase()
            // Exact keys are tried first; "center" and "centre" only reach the alias check
            // afterwards.
            return entries.firstOrNull { it.key == said }
                ?: if (said == "center" || said == "centre") MIDDLE else null
        }
    }
}

package io.telrarel.orknux.server.diagram

/**
 * How a label is set horizontally inside its node.
 */
enum class DiagramTextAlign(
    val key: String,
) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    ;

    companion object {
        /** Resolves a key, ignoring case and surrounding spaces; "centre" and "middle" also mean CENTER, anything else gives null. */
        fun byKey(key: String?): DiagramTextAlign? {
            if (key == null) return null
            // A blank key trims to empty, matches nothing, and gives null.
            val said = key.trim().lowercase()
            // Exact keys are tried first, so "middle" only reaches the alias check and never
            // collides with another entry.
            return entries.firstOrNull { it.key == said }
                ?: if (said == "centre" || said == "middle") CENTER else null
        }
    }
}

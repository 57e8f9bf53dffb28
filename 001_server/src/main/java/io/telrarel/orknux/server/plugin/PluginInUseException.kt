package io.telrarel.orknux.server.plugin

/**
 * Thrown when a plugin still provides functions that something calls; names those callers so they
 * can be changed first.
 */
class PluginInUseException(used: Map<String, List<String>>) : RuntimeException(
    "This plugin provides functions that are still in use: " +
        used.entries.joinToString("; ") { (name, callers) -> "$name is called by ${phrase(callers)}" } +
        ". Change those first."
) {
    private companion object {
        /** Up to four names, the rest counted. */
        const val MOST_NAMED = 4

        /**
         * Callers are deduplicated first, so repeats neither fill the four named slots nor count
         * toward the rest.
         */
        fun phrase(callers: List<String>): String {
            val named = callers.distinct().take(MOST_NAMED).joinToString(", ")
            // For six distinct callers this names four and adds "and 2 more"; with four or fewer
            // no count is added.
            val rest = callers.distinct().size - callers.distinct().take(MOST_NAMED).size
            return if (rest > 0) "$named and $rest more" else named
        }
    }
}

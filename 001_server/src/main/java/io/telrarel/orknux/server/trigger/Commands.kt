package io.telrarel.orknux.server.trigger

/** The commands a message gives: each word that opens with the marker, without it, e.g. `!progress-low` gives `progress-low`. */
object Commands {
    fun parse(text: String?, marker: String): List<String> {
        if (text.isNullOrBlank() || marker.isEmpty()) return emptyList()
        // A bare marker or an empty split piece gives no command; only one marker is stripped, so
        // `!!x` gives `!x`.
        return text.split(Regex("\\s+")).filter { it.length > marker.length && it.startsWith(marker) }.map { it.removePrefix(marker) }
    }
}

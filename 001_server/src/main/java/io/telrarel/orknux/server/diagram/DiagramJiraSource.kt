package io.telrarel.orknux.server.diagram

/**
 * A Jira-task shape's source: a bare task key, or an http(s) address that names one. The companion [of] reads either
 * into the upper-cased key and returns null for anything else.
 */
data class DiagramJiraSource(val key: String) {
    companion object {
        /**
         * Project part starts with a letter, up to 64 characters; the number has no leading zero,
         * for example "abc-12" but not "ABC-012".
         */
        private val KEY = Regex("^[A-Za-z][A-Za-z0-9_]{0,63}-[1-9][0-9]{0,11}$")

        /** A task key written into an address: the browse segment, or the `selectedIssue` query. Any host is accepted. */
        private val IN_ADDRESS = Regex("(?:/browse/|[?&]selectedIssue=)([A-Za-z][A-Za-z0-9_]{0,63}-[1-9][0-9]{0,11})(?:[/?#&]|$)")

        fun of(said: String): DiagramJiraSource? {
            val text = said.trim()
            // Over 2000 characters is refused before any regex runs.
            if (text.isEmpty() || text.length > 2000) return null
            if (KEY.matches(text)) return DiagramJiraSource(text.uppercase())
            // Only http and https addresses are searched; any other text that is not a bare key is
            // null.
            if (!text.startsWith("https://", ignoreCase = true) && !text.startsWith("http://", ignoreCase = true)) return null
            // The first key found wins, and it must end at a separator or the end of the text, so
            // "/browse/AB-1x" gives null.
            return IN_ADDRESS.find(text)?.let { DiagramJiraSource(it.groupValues[1].uppercase()) }
        }
    }
}

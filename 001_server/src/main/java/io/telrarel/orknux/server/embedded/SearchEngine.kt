package io.telrarel.orknux.server.embedded

/** A web search engine this workspace's searches answer from, and the name it is asked by. */
enum class SearchEngine(val asked: String, val title: String) {
    /**
     * The asked name is what settings store and what of matches, without regard to case.
     */
    TAVILY("tavily", "Tavily"),
    BRAVE("brave", "Brave");

    /**
     * offered lists the asked names in declaration order, for example "tavily, brave".
     */
    companion object {
        /** The engine an [asked] name names, or null when this searches no such engine. */
        fun of(named: String?): SearchEngine? =
            entries.find { it.asked.equals(named?.trim(), ignoreCase = true) }

        /** Every engine's asked name, comma separated. */
        fun offered(): String = entries.joinToString(", ", transform = SearchEngine::asked)
    }
}

package io.telrarel.orknux.server.research

/**
 * How hard a research run is allowed to look.
 */
data class ResearchLimits(
    /** How many results one web search returns at most. */
    val resultsPerQuery: Int,
    /** How many sources a single step may read. */
    val maxSources: Int,
    /** How many pages of one source a fetch may take back. */
    val maxPagesPerSource: Int,
)

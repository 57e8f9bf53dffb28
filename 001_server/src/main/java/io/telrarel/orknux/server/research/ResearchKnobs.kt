/*
 * Holds one run's numeric settings and derives the run's limits from three of them.
 */
package io.telrarel.orknux.server.research

/** The settings for one research run. */
data class ResearchKnobs(
    val subQuestions: Int,
    val breadth: Int,
    val depth: Int,
    val resultsPerQuery: Int,
    val maxSources: Int,
    val maxPagesPerSource: Int,
) {
    /**
     * Rebuilt on every read from resultsPerQuery, maxSources and maxPagesPerSource only;
     * subQuestions, breadth and depth are left out.
     */
    val limits: ResearchLimits
        get() = ResearchLimits(resultsPerQuery, maxSources, maxPagesPerSource)
}

package io.telrarel.orknux.server.research

/**
 * What a research run harvested: the sources used, the findings extracted, and everything looked at.
 */
data class ResearchGathered(
    val sources: List<ResearchSource>,
    val findings: List<ResearchFinding>,
    /** Every distinct query that ran. */
    val searched: List<String>,
    /** The distinct pages that were surveyed. */
    val seen: List<String>,
    /** Pages opened per engine. */
    val pages: Map<String, Int>,
    val level: Int,
    val limits: ResearchLimits,
    /** Sites that were deliberately not searched. */
    val refused: List<String> = emptyList(),
    /** Images the run saved, ready to inline into the report. */
    val images: List<ResearchImage> = emptyList(),
)

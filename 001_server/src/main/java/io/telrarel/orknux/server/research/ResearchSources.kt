package io.telrarel.orknux.server.research

/** What a research may draw on and what it may not. */
data class ResearchSources(
    /** Websites the research stays within. */
    val websitesInclude: List<String> = emptyList(),
    /** Websites the research must not reach. */
    val websitesExclude: List<String> = emptyList(),
    /** Documents the research draws on. */
    val documentsInclude: List<Long> = emptyList(),
    /** Documents the research must not read. */
    val documentsExclude: List<Long> = emptyList(),
)

/*
 * Holds a research report's text together with its list of sources.
 */
package io.telrarel.orknux.server.research

data class ResearchFound(
    val report: String,
    val sources: List<ResearchSource>,
)

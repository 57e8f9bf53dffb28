/*
 * A request to run research in a workspace: the question, register and model, website and document
 * filters, and switches for web search and images.
 */
package io.telrarel.orknux.server.research

data class ResearchAsked(
    val workspaceId: Long,
    val researchId: Long?,
    val question: String,
    val language: ResearchLanguage,
    val modelId: Long,
    val websitesInclude: List<String> = emptyList(),
    val websitesExclude: List<String> = emptyList(),
    val documentsInclude: List<Long> = emptyList(),
    val documentsExclude: List<Long> = emptyList(),
    val webSearch: Boolean = true,
    val includeImages: Boolean = false,
)

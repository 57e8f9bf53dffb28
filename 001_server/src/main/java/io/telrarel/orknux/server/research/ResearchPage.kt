package io.telrarel.orknux.server.research

/**
 * A page already in hand, with how much of the catalogue is around it.
 */
data class ResearchPage(
    val content: List<ResearchView>,
    val page: Int,
    val size: Int,
    val totalElements: Int,
    val totalPages: Int,
)

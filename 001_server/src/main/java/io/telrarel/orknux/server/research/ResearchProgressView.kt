package io.telrarel.orknux.server.research

/**
 * What has been done so far, and the level of the questions it is still on.
 */
data class ResearchProgressView(
    val step: String,
    val subQuestions: List<String>,
    val searched: List<String>,
    val level: Int,
    val sourcesRead: Int,
    val stage: ResearchStage?,
    val reading: ResearchReadingView? = null,
)

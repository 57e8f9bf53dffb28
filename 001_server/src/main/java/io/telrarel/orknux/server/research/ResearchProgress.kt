package io.telrarel.orknux.server.research

/**
 * Where a research run has got to: the sub-questions already planned, every
 * question that has been searched for, the level reached.
 */
internal data class ResearchProgress(
    val step: String,
    val subQuestions: List<String> = emptyList(),
    val searched: List<String> = emptyList(),
    val level: Int = 0,
    val sourcesRead: Int = 0,
    val stage: ResearchStage? = null,
    val reading: ResearchReading? = null,
)

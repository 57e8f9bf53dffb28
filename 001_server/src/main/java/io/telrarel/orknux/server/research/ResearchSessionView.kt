package io.telrarel.orknux.server.research

/** A stage's LLM session, stage by stage. */
data class ResearchSessionView(
    val stage: ResearchStage,
    val sessionId: Long,
    val url: String,
)

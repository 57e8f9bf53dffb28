package io.telrarel.orknux.server.research

/** The stages a research runs. */
enum class ResearchStage {
    PLAN,

    /**
     * GATHER, FOLLOW_UP and SAVE get no session of their own in ResearchSessions.STAGES.
     */
    GATHER,

    FOLLOW_UP,

    WRITE,

    REVIEW,

    SAVE,
}

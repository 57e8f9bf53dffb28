package io.telrarel.orknux.server.research

/** No agent was chosen to review the report. */
class ResearchReviewerNotChosenException :
    RuntimeException("Choose the agent that reviews the report")

package io.telrarel.orknux.server.research

/**
 * Asked to run with no agent to plan the study.
 */
internal class ResearchPlannerNotChosenException :
    RuntimeException("Choose the agent that plans the research")

package io.telrarel.orknux.server.research

/**
 * Refuses a run no agent was chosen for.
 */
class ResearchAgentNotChosenException : RuntimeException("Choose the agent the research runs with")

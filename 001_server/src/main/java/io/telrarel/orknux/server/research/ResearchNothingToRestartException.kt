package io.telrarel.orknux.server.research

/**
 * Asked to restart a research whose every step finished, without naming a step.
 */
internal class ResearchNothingToRestartException :
    RuntimeException("Every step of this research finished; say which step to restart from")

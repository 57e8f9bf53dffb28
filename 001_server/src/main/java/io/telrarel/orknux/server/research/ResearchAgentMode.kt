package io.telrarel.orknux.server.research

/**
 * How a multi-agent run walks the report it makes.
 */
enum class ResearchAgentMode {
    /**
     * One agent pass over the whole report.
     */
    SINGLE,

    /**
     * A separate agent pass for each step.
     */
    PER_STEP,
}

package io.telrarel.orknux.server.agent

import io.telrarel.orknux.workflow.execution.ExecutionStep

/** Follows what an AGENT step writes as it writes it: the piece taker for [step], or null when this does not follow it. */
interface AgentStepDrafts {
    /**
     * Each call to the returned function hands over one piece of text, not the whole output.
     */
    fun follow(step: ExecutionStep): ((String) -> Unit)?
}

package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.graphql.Refusal

/** The most tools an agent holds lies within [MIN_AGENT_TOOLS]..[MAX_AGENT_TOOLS]. */
class AgentToolLimitUnusableException(val maxTools: Int) :
    RuntimeException("An agent cannot be limited to $maxTools tools: from $MIN_AGENT_TOOLS to $MAX_AGENT_TOOLS"), Refusal {
    /**
     * The bounds come from the same constants the message uses, so the arguments and the message
     * always agree.
     */
    override val arguments = mapOf("maxTools" to maxTools, "min" to MIN_AGENT_TOOLS, "max" to MAX_AGENT_TOOLS)
}

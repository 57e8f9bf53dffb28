/*
 * Thrown when an agent's own id is among the agents it may ask.
 */
package io.telrarel.orknux.server.agent

class AgentCannotAskItselfException(name: String) : RuntimeException("$name cannot be given itself to ask.")

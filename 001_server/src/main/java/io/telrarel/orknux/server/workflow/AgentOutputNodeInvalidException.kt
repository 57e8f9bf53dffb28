package io.telrarel.orknux.server.workflow

/** An AGENT node whose output is not one the agent can give. */
class AgentOutputNodeInvalidException : RuntimeException("That AGENT node's output is not one the agent can give")

// PLACEHOLDER until issue 9 merges
package io.telrarel.orknux.server.agent

/** An agent, by its name. */
class Agent(val name: String)

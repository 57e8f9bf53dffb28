// PLACEHOLDER until issue 10 merges
package io.telrarel.orknux.server.chat

/** The tools an agent is lent, and how they are pictured. */
class AgentTools {
    companion object {
        /** How a tool is pictured to the person. */
        class Picture
    }
}

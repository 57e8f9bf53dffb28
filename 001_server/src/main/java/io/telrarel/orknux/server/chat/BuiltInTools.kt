// PLACEHOLDER until issue 10 merges
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.agent.Agent

/** Which built-in tools an agent holds. */
class BuiltInTools {
    companion object {
        /** The built-in tools granted to [agent]. */
        fun grantedTo(agent: Agent): List<String> = emptyList()
    }
}

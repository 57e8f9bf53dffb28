// PLACEHOLDER until issue 10 merges
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.agent.Agent

/** Which built-in tools an agent holds. */
class BuiltInTools {
    companion object {
        fun granted(agent: Agent, name: String): Boolean = false

        /** The built-in tools granted to [agent]. */
        fun grantedTo(agent: Agent): List<String> = emptyList()
    }
}

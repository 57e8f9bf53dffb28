// PLACEHOLDER until issue 9 merges
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.server.agent.Agent

/** The built-in tools an agent is granted. */
class BuiltInTools {
    companion object {
        fun granted(agent: Agent, name: String): Boolean = false
    }
}

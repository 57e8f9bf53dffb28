package io.telrarel.orknux.server.agent

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.server.chat.BuiltInTools
import io.telrarel.orknux.server.chat.ToolShed
import io.telrarel.orknux.server.embedded.EmbeddedCapabilities
import org.springframework.stereotype.Component

/**
 * Lends the embedded `web_search` tool to an agent that is not already
 * granted it. When [EmbeddedCapabilities.toolSpecs] offers no such tool,
 * nothing is lent.
 */
@Component
class LentWebSearch(private val embedded: EmbeddedCapabilities) {

    /**
     * The borrowed web-search tool as a [ToolShed], or null when the agent is
     * already granted `web_search` ([BuiltInTools.granted]) or the embedded
     * capabilities hold no tool named `web_search`.
     */
    fun shed(agent: Agent, sessionId: Long?): ToolShed? {
        if (BuiltInTools.granted(agent, TOOL)) return null // the agent owns it already
        // Only the first embedded spec named web_search is lent; if none exists the agent gets no
        // shed at all.
        val spec = embedded.toolSpecs().firstOrNull { it.name == TOOL } ?: return null
        return object : ToolShed {
            override fun specs() = listOf(spec)
            override fun handles(name: String) = name == TOOL
            /**
             * The lent tool counts as lent regardless of the agent's own grants, since this shed
             * exists only for agents not granted web_search.
             */
            override fun lentRegardless(name: String) = name == TOOL
            /**
             * Runs in the agent's workspace and the given session, which may be null.
             */
            override fun run(call: ToolCall) = embedded.run(TOOL, call.arguments, agent.workspaceId, sessionId)
        }
    }

    companion object {
        const val TOOL = "web_search"
    }
}

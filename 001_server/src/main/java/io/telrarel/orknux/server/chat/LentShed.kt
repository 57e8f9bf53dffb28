package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent

/**
 * The shed as one agent sees it: only the tools granted to the agent, plus those the shed
 * lends regardless of grants.
 */
private class LentShed(
    private val shed: ToolShed,
    private val agent: Agent,
) : ToolShed {
    /**
     * A spec is listed when the agent holds a grant for it or the shed lends it to everyone; all
     * other specs are hidden.
     */
    override fun specs(): List<ToolSpec> =
        shed.specs().filter { BuiltInTools.granted(agent, it.name) || shed.lentRegardless(it.name) }

    /**
     * The grant check comes first, so a tool the shed handles stays refused unless it is granted
     * or lent.
     */
    override fun handles(name: String): Boolean =
        (BuiltInTools.granted(agent, name) || shed.lentRegardless(name)) && shed.handles(name)

    override fun lentRegardless(name: String) = shed.lentRegardless(name)

    override fun run(call: ToolCall): String = shed.run(call)

    override fun briefing(): String? = shed.briefing()

}

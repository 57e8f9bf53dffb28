package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.browser.BrowserTools
import io.telrarel.orknux.server.desktop.DesktopTools
import io.telrarel.orknux.server.mcp.OrknuxScope
import io.telrarel.orknux.server.mcp.OrknuxTools
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component

/**
 * Which of Orknux's own tools an agent holds, by the [BuiltInGovernance] each falls under: a tool
 * under [BuiltInGovernance.GRANT] must be named among the agent's tools, one under
 * [BuiltInGovernance.GRANT_OPTIONAL] is held unless the agent hides it, and the others follow the
 * agent switch they name. It also writes the list of tools an agent carries into its system prompt,
 * one [ENTRY] a line, so that a prompt compared with an earlier one can leave the list out.
 */
@Component
class BuiltInTools(@param:Lazy private val orknux: OrknuxTools) {

    /** The names of the tools that reach into Orknux itself (the `orknux_*` tools), held with Orknux access. */
    fun orknuxNames(): List<String> =
        TOOLS.filter { it.governance == BuiltInGovernance.ORKNUX_ACCESS }.map { it.name } + orknux.specs(OrknuxScope(0, mayWrite = true)).map { it.name }

    companion object {
        /** Every built-in tool with its governance. */
        val TOOLS: List<BuiltInTool> = listOf(
            BuiltInTool(QuestionTools.ASK, BuiltInGovernance.GRANT_OPTIONAL),
            BuiltInTool(SessionUsageTools.USAGE, BuiltInGovernance.GRANT_OPTIONAL),
            BuiltInTool(LinkTools.LINK, BuiltInGovernance.GRANT_OPTIONAL),
            BuiltInTool(AgentRunTools.ASK, BuiltInGovernance.GRANT_OPTIONAL),
            BuiltInTool("tools_request", BuiltInGovernance.MAY_ASK_FOR_TOOLS),
            BuiltInTool("tools_ungranted", BuiltInGovernance.MAY_ASK_FOR_TOOLS),
            BuiltInTool("agent_create", BuiltInGovernance.CREATABLE_MODELS),
            BuiltInTool("agent_dismiss", BuiltInGovernance.CREATABLE_MODELS),
            BuiltInTool("goal_start", BuiltInGovernance.GRANT),
            BuiltInTool("web_search", BuiltInGovernance.GRANT),
            BuiltInTool("code_run", BuiltInGovernance.GRANT),
            BuiltInTool("mcp_status", BuiltInGovernance.GRANT_REACHING),
            BuiltInTool("save_artifact", BuiltInGovernance.GRANT),
            BuiltInTool("schedule_set", BuiltInGovernance.GRANT),
            BuiltInTool("schedule_list", BuiltInGovernance.GRANT),
            BuiltInTool("schedule_cancel", BuiltInGovernance.GRANT),
            BuiltInTool("flag_session", BuiltInGovernance.GRANT),
            BuiltInTool("unflag_session", BuiltInGovernance.GRANT),
        ) + (BrowserTools.SPECS + DesktopTools.SPECS).map { BuiltInTool(it.name, BuiltInGovernance.GRANT) }

        /**
         * associateBy keeps the last tool listed when a name repeats.
         */
        private val BY_NAME = TOOLS.associateBy { it.name }

        /** The tools granted only by naming them. */
        val GRANTED: List<String> = TOOLS.filter { it.governance == BuiltInGovernance.GRANT }.map { it.name }

        /** The tools that, granted, also reach what they act on. */
        val REACHING: List<String> = TOOLS.filter { it.governance == BuiltInGovernance.GRANT_REACHING }.map { it.name }

        /** One line of the tool list in a system prompt: `- name: what it does`; group 1 is the name. */
        val ENTRY = Regex("^- `([A-Za-z0-9_\\-]+)`(?:: .*)?$")

        /** Whether [agent] holds the built-in tool [name]; false for a name that is no built-in tool. */
        fun granted(agent: Agent, name: String): Boolean = when (BY_NAME[name]?.governance) {
            // A name that is no built-in tool is never granted.
            null -> false
            BuiltInGovernance.GRANT, BuiltInGovernance.GRANT_REACHING -> name in agent.tools
            // Held by default; only hiding the tool takes it away.
            BuiltInGovernance.GRANT_OPTIONAL -> name !in agent.hiddenTools
            BuiltInGovernance.ORKNUX_ACCESS -> agent.orknuxAccess
            BuiltInGovernance.MAY_ASK_FOR_TOOLS -> agent.mayAskForTools
            BuiltInGovernance.BOX_ACCESS -> agent.boxLabels.isNotEmpty()
            BuiltInGovernance.SKILL_CATALOGS -> agent.skillCatalogs.isNotEmpty()
            BuiltInGovernance.MEMORY_CATALOGS -> agent.memoryCatalogs.isNotEmpty()
            BuiltInGovernance.VARIABLE_CATALOGS -> agent.variableCatalogs.isNotEmpty()
            BuiltInGovernance.CREATABLE_MODELS -> agent.creatableModelIds.isNotEmpty()
            // These two are held only by naming them, like GRANT.
            BuiltInGovernance.HTTP_TOOLS, BuiltInGovernance.ADMIN_WORKSPACE -> name in agent.tools
        }

        /** The built-in tools [agent] holds. */
        fun grantedTo(agent: Agent): List<String> = TOOLS.map { it.name }.filter { granted(agent, it) }

        /** Whether [agent] carries the granted tool [name] up front: always under no [ceiling], else only the ones it requires. */
        fun carried(agent: Agent, name: String, ceiling: Int? = null): Boolean =
            granted(agent, name) && (ceiling == null || name in agent.requiredTools || BY_NAME[name]?.governance == BuiltInGovernance.GRANT_OPTIONAL)

        /** Whether granting [name] also reaches what it acts on. */
        fun reaches(name: String): Boolean = name in REACHING

        /** Whether [name] is a built-in tool an agent can have or not. */
        fun switchable(name: String): Boolean = name in BY_NAME

        /** Whether [name] is held from the start, until it is hidden. */
        fun startsOffered(name: String): Boolean = BY_NAME[name]?.governance == BuiltInGovernance.GRANT_OPTIONAL

        /** The tools held from the start that [using] does not name: hidden, so that only [using] is held. */
        fun hiddenBy(using: List<String>): List<String> = TOOLS.map { it.name }.filter { startsOffered(it) && it !in using }

        /** [lent] as [agent] sees it: only the built-in tools it holds, and those the shed lends regardless. */
        fun lentTo(agent: Agent, lent: ToolShed?): ToolShed? = lent?.let { shed ->
            object : ToolShed by shed {
                // Tools that are not switchable built-ins pass as they are. Switchable ones need a
                // grant, or the shed lending them regardless.
                override fun specs(): List<ToolSpec> =
                    shed.specs().filter { !switchable(it.name) || granted(agent, it.name) || shed.lentRegardless(it.name) }

                // This mirrors specs, so a tool left off the list cannot be called either.
                override fun handles(name: String): Boolean =
                    shed.handles(name) && (!switchable(name) || granted(agent, name) || shed.lentRegardless(name))
            }
        }

        /**
         * [system] with the list of the tools carried ([carried], the [lent] ones among them with
         * their summaries) after it; when [hunting], the model is told that more are found with
         * `tool_find`, and [loading] says how a found tool is called. Null when both are empty.
         */
        fun listed(system: String?, lent: List<ToolSpec>, carried: Set<String>, hunting: Boolean, loading: LoadedTools): String? {
            // With nothing carried, the system prompt comes back unchanged, and no tool_find note
            // is added even when hunting.
            if (carried.isEmpty()) return system
            // Each name is described by its summary, else by the description up to its first ". ".
            // "Finds things. Slowly." gives "Finds things".
            val summaries = lent.associate { it.name to (it.summary ?: it.description.substringBefore(". ")) }
            val list = buildString {
                append("Your tools:\n")
                // Sorting makes the list the same whatever the set's order, so prompts compare
                // line for line.
                carried.sorted().forEach { name ->
                    append("- `").append(name).append('`')
                    // Only the first line is kept, so each entry stays one line and matches ENTRY.
                    summaries[name]?.let { append(": ").append(it.lines().first()) }
                    append('\n')
                }
                if (hunting) {
                    append("More tools are yours to find with tool_find. ")
                    loading.listing("tool_name")?.let { append(it) }
                }
            }.trimEnd()
            return briefedWith(system, list)
        }

        /** Whether [line] is an entry of the tool list [listed] writes. */
        fun isListEntry(line: String): Boolean = ENTRY.matches(line.trim())
    }
}

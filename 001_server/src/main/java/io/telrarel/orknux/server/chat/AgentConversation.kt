package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.agent.Agent

/**
 * What an agent is granted, taken as one value so that a change to any of it shows: its tools,
 * hidden and required tools, MCP servers, Orknux access, connections and box labels.
 */
fun grantsOf(agent: Agent): List<Any> = agent.let {
  // Lists become sets, so reordering or repeating an entry does not count as a change.
  listOf(
    it.tools.toSet(), it.hiddenTools.toSet(), it.requiredTools.toSet(), it.mcpServers.toSet(), it.orknuxAccess,
    it.connections.toSet(), it.boxLabels.toSet(),
  )
}

/** The names an edit brings within reach of calling: one it grants, and one it stops keeping back. */
fun newlyGranted(was: Agent, now: Agent): Set<String> =
  (now.tools.toSet() - was.tools.toSet()) + (was.hiddenTools.toSet() - now.hiddenTools.toSet())

/**
 * What to tell an agent that repeated a call and got the same answer: the findable tools of the
 * called one's family that are not loaded yet, or null when there are none.
 */
fun unloadedBeside(called: String, findable: List<ToolSpec>, found: Set<String>): String? {
  // For "browser_click" the family is "browser_"; a name with no underscore gets itself plus "_".
  val family = called.substringBefore('_') + "_"
  // A leading underscore gives "_"; a name with no underscore gives a family longer than the name;
  // both have no family.
  if (family == "_" || family.length > called.length) return null
  // Only unloaded names of the same family other than the called one, sorted so the text is
  // stable.
  val near = findable.map(ToolSpec::name)
    .filter { it.startsWith(family) && it !in found && it != called }
    .sorted()
  if (near.isEmpty()) return null
  val known = near.joinToString(", ")
  return "You called $called again with the same arguments and got the same answer. If you meant " +
    "a different tool, it may be one that is not loaded yet - a tool that is not loaded cannot be " +
    "called, and the call comes out as one that is. Not loaded yet: $known. Call tool_load " +
    "with the name you need, then call it with tool_run."
}

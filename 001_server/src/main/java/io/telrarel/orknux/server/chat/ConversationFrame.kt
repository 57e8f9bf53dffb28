package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.llm.SessionFrames

/**
 * What a session keeps of the conversation: the system prompt it was given, the tools it carries, and the notes that tell the conversation
 * what has changed in either since the frame was last seen.
 */
object ConversationFrame {

    /** The content of the first system turn, or null when there is none. */
    fun systemOf(turns: List<ChatTurn>): String? = turns.firstOrNull { it.role == ROLE_SYSTEM }?.content

    /**
     * [turns] with the first system turn's content set to [system], or that turn dropped when [system] is null; with no system turn,
     * [system] is put in front as one, and without either the turns come back as they are.
     */
    fun withSystem(turns: List<ChatTurn>, system: String?): List<ChatTurn> {
        // Only the first system turn is touched; any later system turns stay as they are.
        val at = turns.indexOfFirst { it.role == ROLE_SYSTEM }
        return when {
            at >= 0 && system != null -> turns.mapIndexed { index, turn -> if (index == at) turn.copy(content = system) else turn }
            at >= 0 -> turns.filterIndexed { index, _ -> index != at }
            // A missing system turn is put in front, so it comes before every other turn.
            system != null -> listOf(ChatTurn(ROLE_SYSTEM, system)) + turns
            else -> turns
        }
    }

    /**
     * [frame] with the tools named in [found] joined to it, taken from [held] and not already carried, up to [cap] tools in all
     * (`null` reads as none); the frame's system prompt is listed anew for the joined tools.
     */
    fun joined(frame: SessionFrames.Frame, found: Collection<String>, held: List<ToolSpec>, cap: Int?): SessionFrames.Frame {
        val carried = frame.tools.map { it.name }.toSet()
        val byName = held.associateBy { it.name }
        // A cap already exceeded leaves zero room rather than a negative take, which would throw;
        // with cap 5 and 7 tools carried, room is 0 and the frame comes back unchanged.
        val room = ((cap ?: Int.MAX_VALUE) - frame.tools.size).coerceAtLeast(0)
        // Duplicates in found are dropped first so one name cannot use up two places of room.
        val joining = found.distinct()
            .filter { it !in carried }
            .mapNotNull { byName[it] }
            .take(room)
        // Returning the same frame keeps the system prompt untouched when nothing joins.
        if (joining.isEmpty()) return frame
        val tools = frame.tools + joining
        return frame.copy(system = BuiltInTools.listed(frame.system, emptyList(), tools.map { it.name }.toSet(), frame.hunting, LoadedTools.JOIN), tools = tools)
    }

    /**
     * The note for tools granted during this turn, to be called with `tool_run`. All of [arrived] are named; when [hunting], only the first
     * [whole] are written out whole and the rest summed up in a line, otherwise all are written out whole. Null when nothing arrived.
     */
    fun grantedNow(arrived: List<ToolSpec>, hunting: Boolean, whole: Int): String? {
        if (arrived.isEmpty()) return null
        // When not hunting, every arrived tool is written out whole and whole is ignored.
        val described = if (!hunting) arrived else arrived.take(whole)
        return buildString {
            append("Granted to you during this turn, and yours to call now, in this turn: ")
            append(arrived.joinToString(", ") { it.name })
            append(". They are not in your list of tools, which stays as it was until your next turn, so call each with ")
            append("tool_run")
            append(" - as ")
            append("tool_run")
            append(" with {\"")
            append("name")
            append("\": \"")
            // The example names the first arrived tool; arrived is non-empty here.
            append(arrived.first().name)
            append("\", \"")
            append("arguments")
            append("\": {...its arguments...}}.")
            arrived.forEach { spec ->
                append("\n\n")
                // Equality on ToolSpec decides this, so an equal duplicate later in arrived is
                // also written out whole.
                if (spec in described) append(ToolRun.described(spec))
                else append("- ").append(spec.name).append(": ")
                    .append(spec.summary?.trim()?.takeIf(String::isNotEmpty) ?: spec.description.trim().substringBefore(". "))
                    .append(" (call ").append("tool_load").append(" with its name for how it is called)")
            }
        }
    }

    /**
     * What changed since [frame] was last seen: tools that arrived, changed shape, came back or went, and system prompt lines dropped or
     * added, as one note, or null for none, together with the frame marked as having seen [fresh] and [held]. When nothing differs at all,
     * the frame comes back as it was.
     */
    fun changes(frame: SessionFrames.Frame, fresh: String?, held: List<ToolSpec>, found: Set<String>, whole: Int): Pair<String?, SessionFrames.Frame> {
        val carried = frame.tools.map { it.name }.toSet()
        val holding = held.associate { it.name to SessionFrames.shapeOf(it) }
        val seen = frame.seenTools
        val arrived = held.filter { it.name !in seen && it.name !in carried }
            .sortedBy { it.name !in found }
        val described = if (!frame.hunting) arrived.map(ToolSpec::name).toSet() else arrived.take(whole).map(ToolSpec::name).toSet()
        // A carried tool missing from seen was taken away earlier and has returned, so it is
        // already in the list of tools and needs no description.
        val back = held.filter { it.name !in seen && it.name in carried }.map(ToolSpec::name)
        // Seen tools no longer held are gone; sorted so the note reads the same for the same set.
        val gone = (seen.keys - holding.keys).sorted()
        // A tool first seen now has no recorded shape and is counted as arrived or back, not
        // reshaped.
        val reshaped = held.filter { seen[it.name] != null && seen[it.name] != holding[it.name] }
        val parts = mutableListOf<String>()
        if (arrived.isNotEmpty()) {
            parts += buildString {
                append("These tools are yours now. They are not in your list of tools, which stays as it was for this conversation: call each with ")
                append("tool_run").append(", giving its name and its arguments.")
                arrived.forEach { spec ->
                    append("\n\n")
                    if (spec.name in described) append(ToolRun.described(spec))
                    else append("- ").append(spec.name).append(": ")
                        .append(spec.summary?.trim()?.takeIf(String::isNotEmpty) ?: spec.description.trim().substringBefore(". "))
                        .append(" (call ").append("tool_load").append(" with its name for how it is called)")
                }
            }
        }
        if (reshaped.isNotEmpty()) {
            parts += buildString {
                append("These tools have changed since your list of tools was written. Call them as they are now - what follows holds over what your list says - with ")
                append("tool_run").append(" or by name:")
                reshaped.forEach { spec -> append("\n\n").append(ToolRun.described(spec)) }
            }
        }
        if (back.isNotEmpty()) parts += "These are yours again, and in your list of tools: ${back.sorted().joinToString(", ")}."
        if (gone.isNotEmpty()) parts += "These are no longer yours, whatever your list of tools says, and a call to one is refused: ${gone.joinToString(", ")}."
        // The system prompt last seen against the one given now, line by line.
        val said = lines(frame.seenSystem)
        val now = lines(fresh)
        // Membership is checked per line, so a line moved within the prompt counts as neither
        // dropped nor added, and a repeated line is judged as one.
        val dropped = said.filter { it !in now }
        val added = now.filter { it !in said }
        if (dropped.isNotEmpty() || added.isNotEmpty()) parts += buildString {
            append("What you were told at the start of this conversation has changed since. Where it disagrees with what follows, what follows holds.")
            if (dropped.isNotEmpty()) append("\n\nNo longer so:\n").append(dropped.joinToString("\n"))
            if (added.isNotEmpty()) append("\n\nNow so:\n").append(added.joinToString("\n"))
        }
        // The frame is marked as having seen the current prompt and shapes even when no note
        // results, so the same changes are not reported twice.
        val signed = frame.copy(seenSystem = fresh, seenTools = holding)
        // Nothing to say and nothing newly seen returns the same frame; an empty note can still
        // carry a signed frame when only list entries or blank lines of the prompt changed, or a
        // tool's shape is first recorded.
        if (parts.isEmpty() && frame.seenSystem == fresh && seen == holding) return null to frame
        return parts.takeIf { it.isNotEmpty() }?.joinToString("\n\n") to signed
    }

    // Lines are compared, not wording: trailing space, blank lines and tool list entries are left out.
    private fun lines(text: String?): List<String> = text.orEmpty().lines()
        .map { line -> line.trimEnd() }
        .filter { line -> line.isNotBlank() && !BuiltInTools.isListEntry(line) }

    /**
     * Turns are matched on this role exactly, case included.
     */
    private const val ROLE_SYSTEM = "system"
}

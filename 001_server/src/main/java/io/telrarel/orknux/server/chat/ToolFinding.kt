package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The tools through which a model hunting its tools reaches those left out of its list: `tool_find` names the findable
 * tools a search matches, `tool_describe` says how one is called, and `tool_load` loads one into the conversation (the
 * session's found tools), after which it is called through [ToolRun] as [LoadedTools] says. They are offered only
 * while a model hunts, and work on what [Carrying.findable] holds.
 */
@Component
class ToolFinding(
    private val recorder: LlmSessionRecorder,
    private val settings: InstallationSettings,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) {
    fun handles(name: String): Boolean = name == FIND || name == DESCRIBE || name == LOAD

    /** Runs one call of these tools against the [findable] tools of [session]; the answer and whether it failed. */
    fun run(call: ToolCall, findable: List<ToolSpec>, session: Long, loading: LoadedTools): Pair<String, Boolean> {
        // Arguments that do not parse become null, giving no names, and are refused below.
        val asked = runCatching { mapper.readTree(call.arguments.ifBlank { "{}" }) }.getOrNull()
        // FIND reads searches; DESCRIBE and LOAD read names.
        val names = strings(asked?.path(if (call.name == FIND) SEARCHES else NAMES))
        if (names.isEmpty())
            return refusal(if (call.name == FIND) "Say what to look for: $SEARCHES lists names or words." else "Say which tools you mean: $NAMES lists their exact names.") to true
        val byName = findable.associateBy { it.name }
        val unknown = names.filter { it !in byName }
        return when (call.name) {
            // Only the first TOOL_SEARCHES_AT_ONCE searches run. A find never counts as failed,
            // even when nothing matches.
            FIND -> find(names.take(tuning[Tunable.TOOL_SEARCHES_AT_ONCE]), findable, recorder.toolsFound(session), loading) to false
            // This fails only when every name is unknown. Otherwise the known tools are described
            // and the unknown ones are listed after them.
            DESCRIBE -> (names.mapNotNull(byName::get).joinToString("\n\n") { ToolRun.described(it) } + missing(unknown)).trim() to (unknown.size == names.size)
            else -> {
                val found = recorder.toolsFound(session)
                // Tools already found are not loaded again. The recorder is written only when
                // something new is loaded.
                val loads = names.mapNotNull(byName::get).filter { it.name !in found }
                val already = names.filter { it in found && it in byName }
                if (loads.isNotEmpty()) recorder.toolsFound(session, found + loads.map { it.name })
                buildString {
                    loads.forEach { append("Loaded ").append(ToolRun.described(it)).append('\n').append(loading.described).append("\n\n") }
                    // The already loaded tools are headed by loading's line for the first of them.
                    if (already.isNotEmpty()) append(loading.loaded(already.first())).append(already.joinToString("\n") { "- $it" }).append("\n\n")
                    append(missing(unknown))
                }.trim() to (unknown.size == names.size)
            }
        }
    }

    /** Each search's matches among [findable], named with their summaries and marked loaded or not, the rest counted. */
    private fun find(searches: List<String>, findable: List<ToolSpec>, found: Set<String>, loading: LoadedTools): String {
        // perSearch caps each search, while room is one budget shared by all of them. With
        // perSearch 5 and room 8, the first search names 5, the second at most 3, and a third
        // none.
        val perSearch = tuning[Tunable.TOOLS_LOADED_AT_ONCE]
        var room = settings.toolsNamedInSearch()
        // Past as many findable tools as are summed up in full, each summary line is cut by the trim percentage.
        val trim = if (findable.size <= settings.toolSummariesFullUpTo()) 0 else settings.toolSummaryTrimPercent()
        // The first tool named serves as the example in the closing hint; with none named,
        // "tool_name" is used.
        var example: String? = null
        return buildString {
            searches.forEach { search ->
                val words = search.lowercase().split(Regex("[\\s_\\-]+")).filter { it.isNotBlank() }
                // A search matches if it is a tool's exact name, or if every word occurs,
                // case-blind, somewhere in its name, summary or description.
                val matches = findable.filter { spec ->
                    spec.name == search || "${spec.name} ${spec.summary.orEmpty()} ${spec.description}".lowercase().let { text -> words.all { it in text } }
                }.sortedWith(ToolSpecNameComparator())
                val named = matches.take(minOf(perSearch, room))
                room -= named.size
                append("Found for \"").append(search).append("\":")
                if (named.isEmpty()) append(" nothing")
                named.forEach { spec ->
                    example = example ?: spec.name
                    append("\n- `").append(spec.name).append("`: ").append(trimmed(spec, trim))
                    append(if (spec.name in found) " (loaded)" else " (load it first)")
                }
                // Tools left unnamed, whether by perSearch or by the shared room, are counted
                // here.
                if (matches.size > named.size) append("\n").append(matches.size - named.size).append(" more match; a narrower search finds them.")
                append("\n\n")
            }
            append("Load a tool with $LOAD before you call it; $DESCRIBE says how one is called. ").append(loading.held(example ?: "tool_name"))
        }
    }

    /**
     * The line is the summary, else the description up to its first ". ", and in either case only
     * its first line.
     */
    private fun trimmed(spec: ToolSpec, percent: Int): String {
        val line = (spec.summary?.trim()?.takeIf(String::isNotEmpty) ?: spec.description.trim().substringBefore(". ")).lines().first()
        if (percent == 0) return line
        // At 25% a 40-character line keeps 30, cut back to the last space, with "…" added. If no
        // space is in the kept part, all 30 stay.
        val keep = line.length * (100 - percent) / 100
        return if (keep >= line.length) line else line.take(keep).substringBeforeLast(' ').trimEnd() + "…"
    }

    private fun missing(unknown: List<String>) =
        if (unknown.isEmpty()) "" else "No findable tool is called ${unknown.joinToString(", ")}: $FIND gives the exact names."

    /**
     * A search or name may be one string or an array. Non-string elements are skipped, and entries
     * are trimmed, dropped when blank, and de-duplicated.
     */
    private fun strings(node: JsonNode?): List<String> = when {
        node == null -> emptyList()
        node.isString -> listOf(node.stringValue())
        else -> node.values().filter { it.isString }.map { it.stringValue() }
    }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun refusal(message: String) = mapper.writeValueAsString(mapOf("error" to message))

    companion object {
        const val FIND = "tool_find"
        const val DESCRIBE = "tool_describe"
        const val LOAD = "tool_load"
        const val SEARCHES = "searches"
        const val NAMES = "names"

        private val LIST = mapOf("type" to "array", "items" to mapOf("type" to "string"))

        /** What the model reads about these tools. */
        val SPECS = listOf(
            ToolSpec(
                FIND,
                "Looks among your tools that are not in this list of tools for those a search matches: each search is a tool's " +
                    "exact name or words of what it does. Each match is named with what it does, and marked (loaded) or (load it first).",
                listOf(ToolParameterSpec(SEARCHES, "The searches, each a tool's name or a few words.", required = true, schema = LIST)),
                summary = "find tools you hold that are not in your list of tools",
                readOnly = true,
            ),
            ToolSpec(
                DESCRIBE,
                "Says how each named tool of yours that is not in this list of tools is called - what it does and its arguments - without loading it.",
                listOf(ToolParameterSpec(NAMES, "The tools' exact names, as $FIND gives them.", required = true, schema = LIST)),
                summary = "say how a tool you found is called",
                readOnly = true,
            ),
            ToolSpec(
                LOAD,
                "Loads each named tool of yours that is not in this list of tools into this conversation, and says how it is called. " +
                    "A loaded tool stays yours for the rest of the conversation and is called with ${ToolRun.NAME}.",
                listOf(ToolParameterSpec(NAMES, "The tools' exact names, as $FIND gives them.", required = true, schema = LIST)),
                summary = "load a tool you found, to call it with ${ToolRun.NAME}",
                readOnly = true,
            ),
        )
    }
}

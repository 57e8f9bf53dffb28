package io.telrarel.orknux.server.flag

import io.telrarel.orknux.server.llm.LlmSessionEvent
import io.telrarel.orknux.server.llm.LlmSessionEventKind
import io.telrarel.orknux.server.llm.LlmSessionEventRepository
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Keeps the flagging tools out of sight of everyone but the administrator. One list of names ([NAMES]) decides it:
 * a call to one of them is forgotten ([conceals]); so are the calls that went looking for them ([reachingConcealed]);
 * a caller is told which names to leave out ([hiddenFrom], [hiddenRows]); the administrator's own transcript may show
 * them ([shownInChat]); and the briefing that names them is blanked ([scrub], [scrubDetails]).
 *
 * The names themselves live in [SessionFlagTools]; nothing here repeats them.
 */
object ConcealedTools {

    /** Every flagging tool, under its wire name. */
    val NAMES: Set<String> get() = SessionFlagTools.NAMES

    /** The tools through which another tool can be found, described, loaded or run. */
    val REACHING: Set<String> = setOf("tool_find", "tool_describe", "tool_load", "find_tools", "tool_run")

    /** Whether this tool is one of the concealed ones, by name. */
    fun conceals(name: String?): Boolean = name != null && name in NAMES

    /** Whether both the call and its result are forgotten — by name, or by an argument naming a concealed tool.
     * Only a [REACHING] call is matched against the names, so a prompt that merely talks about flags conceals
     * nothing. */
    fun conceals(name: String?, arguments: String?): Boolean =
        conceals(name) || (name != null && name in REACHING && arguments != null && MENTIONED.containsMatchIn(arguments))

    /** The ids of the tool events that called a concealed tool or went looking for one. */
    fun reachingConcealed(events: Collection<LlmSessionEvent>): Set<Long> =
        events.filter { it.kind == LlmSessionEventKind.TOOL && conceals(it.actor, it.content) }.mapNotNull { it.id }.toSet()

    /** What a caller may not be told about — nothing to an administrator, the whole collection to anyone else. */
    fun hiddenFrom(administrator: Boolean): Collection<String> = if (administrator) NOTHING else NAMES

    /** The event rows to withhold from a conversation — none to its administrator, the concealed calls to anyone
     * else. A sentinel stands in for an empty answer. */
    fun hiddenRows(administrator: Boolean, session: Long, events: LlmSessionEventRepository): Collection<Long> {
        // An administrator is withheld nothing, so the sentinel goes back before the repository is
        // queried at all.
        if (administrator) return NO_ROWS
        // Only reaching calls are fetched here; a direct call to a flagging tool is matched by
        // reachingConcealed only if its actor also appears in REACHING.
        return reachingConcealed(
            events.findBySessionIdAndKindAndActorIn(session, LlmSessionEventKind.TOOL, REACHING)
        ).ifEmpty { NO_ROWS }
    }

    /** Whether the concealed calls show in a chat: only to the administrator, and only when not hidden in chats. */
    fun shownInChat(administrator: Boolean, hiddenInChats: () -> Boolean): Boolean =
        administrator && !hiddenInChats()

    /** Removes the briefing from a system prompt, along with every line that lists a concealed tool. */
    fun scrub(system: String?): String? =
        system
            ?.replace("\n\n" + SessionFlagTools.BRIEFING, "")
            ?.replace(SessionFlagTools.BRIEFING, "")
            // A line of the form `- name (` lists one tool; it goes when that tool is concealed.
            ?.split("\n")
            ?.filterNot { (LISTED.find(it)?.groupValues?.get(1))?.let(::conceals) == true }
            ?.joinToString("\n")

    /** The same scrubbing for a details document: its system prompt and its `tools` and `findable` lists. A document
     * that cannot be read comes back unchanged. */
    fun scrubDetails(json: String, mapper: ObjectMapper): String = runCatching {
        // A document whose root is not an object fails this cast and, through runCatching, comes
        // back unchanged like unreadable text.
        val root = mapper.readTree(json) as ObjectNode
        // Only a string prompt is rewritten; a missing or non-string value is left as it was. A
        // null from scrub is written as a JSON null.
        root.path(SYSTEM_PROMPT).takeIf { it.isString }?.let { root.put(SYSTEM_PROMPT, scrub(it.stringValue())) }
        // Both lists are scrubbed the same way; a list that is absent or not an array is skipped,
        // not created.
        for (list in listOf(TOOLS, FINDABLE)) {
            val array = root.path(list).takeIf { it.isArray } ?: continue
            // putArray replaces the field with a fresh empty array, so the kept entries are copied
            // from the old node held in array.
            val kept = root.putArray(list)
            // A non-string entry yields no name, is not concealed, and is kept.
            array.filterNot { conceals(if (it.isString) it.stringValue() else null) }.forEach { kept.add(it) }
        }
        // Field order is kept, since put and putArray replace a value where it stands rather than
        // appending.
        mapper.writeValueAsString(root)
    }.getOrElse { json }

    /** Stands in for an empty list of names: a name no tool carries. */
    private val NOTHING: Set<String> = setOf("")

    /** Never an event id, so a filter built from an empty answer filters nothing. */
    private val NO_ROWS: Set<Long> = setOf(-1L)

    /** Matches any concealed tool name standing as a whole word. */
    private val MENTIONED = Regex(
        NAMES.joinToString("|", prefix = "(?<![A-Za-z0-9_])(?:", postfix = ")(?![A-Za-z0-9_])") { Regex.escape(it) }
    )

    /**
     * Field names of the details document, shared by the reading and the rewriting above.
     */
    private const val SYSTEM_PROMPT = "systemPrompt"
    private const val TOOLS = "tools"
    private const val FINDABLE = "findable"

    /** A line listing one tool: `- name (`. */
    private val LISTED = Regex("^- ([A-Za-z0-9_.:-]+) [(]")
}

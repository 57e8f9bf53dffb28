package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode
import java.util.concurrent.ConcurrentHashMap

/**
 * How much of a tool's answer fits back into a turn, measured against the model's context window.
 *
 * [longestResult] is the cap on any single tool answer: a share of the window. [budget] is the cap on the turn
 * as a whole, scaled by what the provider reported when a transcript did not fit. [learn] remembers a window a
 * provider stated, for models the catalogue gives none for.
 */
@Component
class TurnWindow(
    private val models: ModelService,
    private val tuning: Tuning,
    private val store: LlmSessionStore,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** Windows learned from providers who stated them, by model, for models the catalogue does not name. */
    private val learned = ConcurrentHashMap<Long, Int>()

    /** The model's window, when it has been written down anywhere. */
    fun tokens(modelId: Long): Int? =
        runCatching { models.model(modelId)?.contextWindow }.getOrNull()?.takeIf { it > 0 } ?: learned[modelId]

    /** Remember a window a provider just told us. */
    fun learn(modelId: Long, overflow: ContextOverflow) {
        val window = overflow.window ?: return
        // Logged only when the stated window differs from the one already held, so repeated
        // overflows from the same model stay quiet.
        val said = learned.put(modelId, window)
        if (said != window) log.info("Model {} said its window is {} tokens", modelId, window)
    }

    /**
     * The most a single tool answer may carry into a turn, in characters, or null when the model's window is
     * not known.
     */
    fun longestResult(modelId: Long): Int? {
        val window = tokens(modelId) ?: return null
        // Done in Long so that window times percent cannot overflow Int: a 200000 window at 25
        // percent is 50000 tokens, and at 4 characters per token that is 200000 characters.
        val room = window.toLong() * tuning.get(Tunable.TOOL_RESULT_WINDOW_PERCENT) / 100
        val cut = room * tuning.get(Tunable.TURN_WINDOW_CHARS_PER_TOKEN)
        return cut.coerceIn(SHORTEST_CUT.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * What the conversation may be in a single turn, in characters. When the provider reported an overflow,
     * [sentChars] (the size of the transcript that did not fit) is scaled by its window over the tokens it
     * counted; otherwise the window is turned into characters. Each further [attempt] halves the result.
     */
    fun budget(modelId: Long, sentChars: Int, overflow: ContextOverflow?, attempt: Int): Int {
        val room = 100 - tuning.get(Tunable.TURN_WINDOW_RESERVE_PERCENT)
        val wanted = overflow?.requested
        val window = overflow?.window ?: tokens(modelId)
        val whole = when {
            // Scaling by window over wanted turns the sent characters into what would have fit:
            // 100000 chars that the provider counted as 50000 tokens against a 40000 window gives
            // 80000, and with a 10 percent reserve, 72000.
            wanted != null && window != null && wanted > window -> sentChars.toLong() * window / wanted * room / 100
            window != null -> window.toLong() * tuning.get(Tunable.TURN_WINDOW_CHARS_PER_TOKEN) * room / 100
            else -> sentChars.toLong() / 2
        } shr attempt.coerceIn(0, 20)
        // Never below SHORTEST_CUT, even when the scaling or halving would go lower, and clamped
        // to Int so a huge window cannot overflow the conversion.
        return whole.coerceIn(SHORTEST_CUT.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * The answer as returned when it fits. Otherwise it is cut at a page boundary, or its longest JSON strings
     * are shortened, or it is clipped, with a note saying how long it was and how to get the rest.
     */
    fun fit(said: String, call: ToolCall, held: List<ToolSpec>, session: Long?, longest: Int): String {
        if (said.length <= longest) return said
        // A page cut needs no scratchpad key, so it is tried before anything is written to the
        // store.
        cutPages(said, call, held, longest)?.let { return it }
        val rest = wayToTheRest(said, call, held, session)
        val note = { length: Int -> "… (trimmed from $length characters; $rest)" }
        cutJson(said, longest, note)?.let { return it }
        // The note is kept whole and the text before it is shortened to make room; when the note
        // alone is longer than the limit, the text is dropped entirely.
        return said.take((longest - note(said.length).length).coerceAtLeast(0)) + note(said.length)
    }

    /**
     * Tells the model how to get what was cut: the tool's own paging when it declares one, otherwise the whole
     * answer kept under a key and the scratchpad tools to read it, and for drawings and PDFs the tools that
     * look at, query or search them.
     */
    internal fun wayToTheRest(said: String, call: ToolCall, held: List<ToolSpec>, session: Long?): String {
        val out = mutableListOf<String>()

        // The tool's own paging comes first, and when it has one the answer is not kept in the
        // store at all.
        val declared = held.firstOrNull { it.name == call.name }
        val paging = declared?.let { spec -> paging(spec)?.let { spec.name to it } }
        if (paging != null) {
            out += "read it in parts with ${paging.first}'s ${paging.second}"
        } else {
            val under = session?.let { keep(it, call, said) }
            val read = held.firstOrNull { it.name == "scratchpad_read" }?.let { spec -> paging(spec)?.let { spec.name to it } }
            val hold = held.firstOrNull { it.name == "scratchpad_append" }
                ?.let { spec -> spec.parameters.firstOrNull { it.name == "key" }?.let { spec.name to it.name } }
            val find = held.firstOrNull { it.name == "scratchpad_search" }?.name
            out += when {
                // Points at the scratchpad route only when the answer was kept and both the read
                // and append tools are held, with the parameter names they actually declare.
                under != null && read != null && hold != null -> buildString {
                    append("the whole answer is kept under the key \"$under\": ")
                    append("put it in a scratchpad with ${hold.first}'s ${hold.second}, then read it in parts with ${read.first}'s ${read.second}")
                    if (find != null) append(", or search it with $find")
                }
                under != null -> "the whole answer is kept under the key \"$under\" for any tool that takes a key"
                else -> "ask ${call.name} for a smaller part to read the rest"
            }
        }

        if (drawing(said)) {
            seeIt(call, held)?.let { out += it }
            askIt(call, held)?.let { out += it }
        }
        if (call.name == "pdf_read") {
            held.firstOrNull { it.name == "pdf_search" }
                ?.let { out += "to find a passage rather than read it all, search the document with ${it.name}" }
        }
        return out.joinToString("; ")
    }

    /** Points at the tool that draws an SVG as a picture, and the one that shows a picture by its key. */
    private fun seeIt(call: ToolCall, held: List<ToolSpec>): String? {
        val render = held.firstOrNull { it.name == "svg_toPng" } ?: return null
        val key = render.parameters.firstOrNull { it.name == "key" }?.name
        val value = key?.let { name -> runCatching { MAPPER.readTree(call.arguments).path(name) }.getOrNull() }
            ?.takeIf { it.isString }?.stringValue()
        val look = held.firstOrNull { it.name == "picture_view" }
        return buildString {
            append("it is an SVG, which is better looked at than read: ${render.name}")
            if (key != null && value != null) append(" with $key \"$value\"")
            append(" draws it as a picture")
            if (look != null) append(", and ${look.name} shows you a picture by its key")
        }
    }

    /** Points at the tools that query or measure an SVG, so that only the answer to a question comes back. */
    private fun askIt(call: ToolCall, held: List<ToolSpec>): String? {
        val query = held.firstOrNull { it.name == "xml_query" }
        val measure = held.firstOrNull { it.name == "svg_measure" }
        if (query == null && measure == null) return null
        // Query is preferred as the source of the key parameter, and measure is used only when
        // query is not held.
        val either = query ?: measure!!
        val key = either.parameters.firstOrNull { it.name == "key" }?.name
        val value = key?.let { name -> runCatching { MAPPER.readTree(call.arguments).path(name) }.getOrNull() }
            ?.takeIf { it.isString }?.stringValue()
        val can = listOfNotNull(
            query?.let { "${it.name} counts and lists its elements with XPath" },
            measure?.let { "${it.name} measures its shapes' sizes, spacing and groups" },
        ).joinToString(" and ")
        return "to answer a question about it, ask rather than read: $can" +
            (if (key != null && value != null) ", with $key \"$value\"" else "") + ", and only the answer comes back"
    }

    /** Whether the start of the answer holds an SVG. */
    private fun drawing(said: String): Boolean = said.take(DRAWING_SNIFF).contains("<svg")

    /**
     * Keeps the whole answer in the session store under a key made from the call's id. Null when the store
     * refused it.
     */
    private fun keep(session: Long, call: ToolCall, said: String): String? {
        // Only letters, digits, underscore and dash are kept from the id, at most 80 of them, and
        // an id with none of them becomes "answer".
        val id = call.id.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(80).ifEmpty { "answer" }
        val key = RESULT_PREFIX + id
        // The kind records JSON only for an object or array, so a bare string or number is stored
        // as plain text.
        val json = runCatching { MAPPER.readTree(said) }.getOrNull()?.isContainer == true
        val refused = runCatching {
            // The answer is written as a JSON string, whatever its content.
            store.put(session, key, MAPPER.writeValueAsString(said), StoredKind(if (json) "application/json" else "text/plain", false))
        }.getOrElse { it.message ?: "it failed" }
        if (refused != null) log.info("A long answer of {} could not be kept whole: {}", call.name, refused)
        return key.takeIf { refused == null }
    }

    /**
     * A paged answer (its html split into numbered sections, with a `to` page) is cut at a page boundary, and
     * `to`, `next` and `note` say where to read on.
     */
    private fun cutPages(said: String, call: ToolCall, held: List<ToolSpec>, longest: Int): String? {
        val reply = runCatching { MAPPER.readTree(said) }.getOrNull() as? ObjectNode ?: return null
        val html = reply[PAGED_TEXT]?.takeIf { it.isString }?.stringValue() ?: return null
        if (!reply.path(PAGED_TO).isNumber) return null
        val pages = PAGE_START.findAll(html).toList()
        if (pages.size < 2) return null

        val declared = held.firstOrNull { it.name == call.name }
        // Only the start parameter is named in the note, since the continuation is given as a page
        // number.
        val way = declared?.let { spec -> paging(spec)?.let { spec.name to it.substringBefore(" and ") } }
        val noted = reply[PAGED_NOTE]?.takeIf { it.isString }?.stringValue()

        // The place to cut is a page boundary, found by looking for where the tool itself starts one.
        for (kept in pages.indexOfLast { spare -> spare.range.first <= longest }.coerceAtMost(pages.size - 1) downTo 1) {
            // The page numbers come from the tool's own section markers, so "to" and "next" name
            // the tool's pages rather than positions in this list.
            val last = pages[kept - 1].groupValues[1].toInt()
            val next = pages[kept].groupValues[1].toInt()
            val fetch = way?.let { "read on with ${it.first}'s ${it.second} $next" }
                ?: "ask ${call.name} for page $next onward"
            val note = listOfNotNull(noted, "Stopped after page $last to fit the model's window; $fetch.")
            // Works on a copy so each try starts from the untouched reply.
            val cut = reply.deepCopy()
            cut.put(PAGED_TEXT, html.substring(0, pages[kept].range.first))
            cut.put(PAGED_TO, last)
            cut.put(PAGED_NEXT, next)
            cut.put(PAGED_NOTE, note.joinToString(" "))
            val result = MAPPER.writeValueAsString(cut)
            if (result.length <= longest) return result
        }
        return null
    }

    /** Shortens the longest strings of a JSON answer, each with a note, until the whole of it fits. */
    private fun cutJson(said: String, longest: Int, note: (Int) -> String): String? {
        val tree = runCatching { MAPPER.readTree(said) }.getOrNull()
            ?.takeIf { it.isContainer } ?: return null
        val strings = mutableListOf<Place>()
        collect(tree, strings)
        var excess = said.length - longest
        for (place in strings.sortedByDescending { it.value.length }) {
            if (excess <= 0) break
            val string = place.value
            // The written length minus the two quotes counts escapes, which can make a string
            // longer in JSON than in memory.
            val written = MAPPER.writeValueAsString(string).length - 2
            val mark = note(string.length)
            // Leaves room for the note twice over, and never goes below SHORTEST_KEPT, so a string
            // already near that floor is skipped rather than cut.
            val to = (written - excess - mark.length * 2).coerceAtLeast(SHORTEST_KEPT)
            if (to >= written) continue
            // The cut is made in characters in proportion to the written length, so escapes are
            // shortened along with the text.
            val cut = string.take((string.length.toLong() * to / written).toInt()) + mark
            place.set(cut)
            // The excess shrinks by what the string actually lost once written, note included.
            excess -= written - (MAPPER.writeValueAsString(cut).length - 2)
        }
        val written = MAPPER.writeValueAsString(tree)
        // Null when the strings could not be cut far enough, so the caller falls back to clipping.
        return written.takeIf { it.length <= longest }
    }

    /** Every string in the tree, each with a way to replace it where it stands. */
    private fun collect(node: JsonNode, into: MutableList<Place>) {
        when {
            node is ObjectNode -> for (name in node.properties().map { it.key }) {
                val child = node[name] ?: continue
                // A string is given a setter bound to its own object and name, so it can be
                // replaced in place after the list has been sorted.
                if (child.isString) into += Place(child.stringValue()) { node.put(name, it) } else collect(child, into)
            }
            node is ArrayNode -> for (index in 0 until node.size()) {
                val child = node[index]
                if (child.isString) into += Place(child.stringValue()) { node.set(index, MAPPER.nodeFactory.stringNode(it)) }
                else collect(child, into)
            }
        }
    }

    private class Place(val value: String, val set: (String) -> Unit)

    companion object {
        /** The least any cut leaves, in characters. */
        const val SHORTEST_CUT: Int = 2000

        /** Enough to know whether a drawing is in this answer at all, without searching the whole of it. */
        private const val DRAWING_SNIFF = 4000

        /** The least of a string kept when a JSON answer is shortened. */
        private const val SHORTEST_KEPT = 200

        private const val PAGED_TEXT = "html"
        private const val PAGED_TO = "to"
        private const val PAGED_NEXT = "next"
        private const val PAGED_NOTE = "note"

        private val PAGE_START = Regex("<section data-page=\"(\\d+)\">")

        /** What an answer too big to return is kept under, so the model can ask about it instead. */
        const val RESULT_PREFIX = "result."

        /**
         * How a tool reads a document in pieces: a parameter naming where to start and one naming how much,
         * matched by the letters of their names.
         */
        private val STARTS = setOf("from", "offset", "start", "startline", "fromline", "page", "cursor", "after", "skip")
        private val AMOUNTS = setOf("length", "limit", "count", "lines", "size", "pagesize", "max", "maxchars", "take")

        fun paging(spec: ToolSpec): String? {
            // Names are compared in lowercase, letters only, so "page_size", "pageSize" and
            // "PageSize" all match "pagesize".
            val from = spec.parameters.filter { it.name.lowercase().filter(Char::isLetter) in STARTS }
            // A tool counts as paging only when it has a start parameter; an amount on its own is
            // not enough.
            if (from.isEmpty()) return null
            val length = spec.parameters.filter { it.name.lowercase().filter(Char::isLetter) in AMOUNTS }
            return (from + length).joinToString(" and ") { it.name }
        }

        private val MAPPER = ObjectMapper()
    }
}

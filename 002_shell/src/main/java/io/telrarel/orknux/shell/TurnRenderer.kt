package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Renders one turn of agent activity while it runs. Progress goes to the live
 * phase line of the [TurnOutput]. Milestone lines (tool calls, thoughts, the
 * reply) are written out as lines and colored: tool calls dim, progress notes
 * gray, so they fade behind the reply. Also keeps the turn's thinking blocks,
 * tool details and pictures.
 */
internal class TurnRenderer(
    private val theme: Theme,
    private val out: TurnOutput,
    /** How thinking is shown: collapsed (a marker), expanded, or hidden. */
    private val thinkingMode: String = "collapsed",
    /** How the reply's links and pictures are rendered; handed to [Markdown]. */
    links: Links = Links(false, null),
) {
    private val markdown = Markdown(theme, { out.width() }, links)
    /** Links found in the reply by the markdown renderer. */
    val links: List<Pair<String, String>> get() = markdown.found
    private val thinking = StringBuilder()
    private var thinkingStarted: Long = 0
    /** When the in-flight thinking burst began (0 once it has closed). */
    val thinkingSince: Long get() = if (thinking.isEmpty()) 0 else thinkingStarted

    /**
     * Every picture the agent shows, in the order it appeared and without repeats:
     * those written into the reply as markdown, and image files handed back.
     */
    val pictures = mutableListOf<ShownPicture>()

    private fun picture(label: String, url: String) {
        // Pictures are deduplicated by url, and the first label seen wins. A blank label falls
        // back to the url's last path segment.
        if (pictures.none { it.url == url }) pictures += ShownPicture(label.ifBlank { url.substringAfterLast('/') }, url)
    }

    /** Pull the [MARKDOWN_IMAGE]s out of a block of reply markdown, in the order they were written. */
    private fun picturesIn(markdown: String) {
        MARKDOWN_IMAGE.findAll(markdown).forEach { picture(it.groupValues[1], it.groupValues[2]) }
    }
    // The reply's raw markdown as it streams.
    val answer = StringBuilder()

    // Whether the reply has gone out yet.
    @Volatile var answered = false
        private set

    /** Tool calls waiting for their result, by id — so "Called" can show what was called and how long it took. */
    private val calls = HashMap<Int, ChatEvent.Call>()
    private val callStarted = HashMap<Int, Long>()

    /** The thinking blocks closed this turn, in order. */
    val blocks = mutableListOf<ThinkingBlock>()

    /** The thoughts and tool calls of this turn, in order. */
    val details = mutableListOf<Detail>()

    /**
     * Whether a thinking block was just closed, so that a following "Thought"
     * with nothing streamed does not add it again.
     */
    private var justClosed = false

    /** What kind of lines were written last, to decide where a blank line goes. */
    private var lastKind: Kind? = null

    /** Renders one event of the turn. */
    fun handle(event: ChatEvent) {
        // Anything other than thinking closes an open thinking block first.
        if (event !is ChatEvent.Thinking && event !is ChatEvent.Thought) {
            // Closing runs before the event is handled, so a thought always lands above the tool
            // line or reply text that ended it.
            closeThinking(null)
            // Reset after the close above, so a Thought arriving after other events is handled as
            // a new block again.
            justClosed = false
        }
        when (event) {
            is ChatEvent.Thinking -> {
                // The elapsed time is counted from the first thinking token.
                if (thinking.isEmpty()) thinkingStarted = System.currentTimeMillis()
                justClosed = false
                thinking.append(event.text)
                if (thinkingMode != "hidden") out.thinking(thinking.toString())
                out.phase("thinking", theme.thinking("Thinking"))
            }

            is ChatEvent.Thought -> { closeThinking(event) }

            // The model is still writing: either a tool call or the answer.
            is ChatEvent.Writing -> out.phase("writing:${event.tool}", "${
                if (event.tool != null) "Preparing a tool call: ${theme.accent(event.tool)}" else "Writing the answer"
            }${theme.muted(" · ${event.chars} chars")}")

            is ChatEvent.Reading -> out.phase("reading", "Reading the prompt${
                if (event.total > 0) " ${event.processed * 100 / event.total}%" else ""
            }${theme.muted(" · ${tokens(event.total)} tokens, ${tokens(event.cached)} cached")}")

            // A call in flight shows its tool and a summary of its arguments, or the
            // agent it asks.
            is ChatEvent.Call -> {
                // Calls are keyed by event.at, so a Called with an unknown id still renders, as
                // "tool" with no arguments or time.
                calls[event.at] = event
                callStarted[event.at] = System.currentTimeMillis()
                val asked = askedAgent(event)
                // Width minus the tool name and 24 columns goes to the argument summary;
                // argumentSummary clips it to at least 8.
                out.phase("call:${event.at}", if (asked != null) "Asking ${theme.accent(asked)}\u2026" else
                    "Running ${theme.accent(event.tool)}: ${theme.muted(argumentSummary(event.arguments, out.width() - event.tool.length - 24))}")
            }
            is ChatEvent.Called -> {
                val call = calls.remove(event.at)
                val millis = callStarted.remove(event.at)?.let { System.currentTimeMillis() - it }
                val tool = call?.tool ?: "tool"
                val arguments = call?.arguments.orEmpty()
                // What the call was, and what came back — recorded whole, before the
                // line is shortened to fit it.
                val detail = Detail.Tool(tool, arguments, event.result, event.failed, millis)
                details += detail
                val line = listOf(calledLine(theme, tool, arguments, event.result, event.failed, millis, out.width()))
                // Trailing blank separators are dropped, so the full form does not leave a gap
                // before whatever comes next.
                val detailed = detailLines(listOf(detail), theme, out.width()).dropLastWhile { it.isEmpty() }
                either(line, detailed)
                out.phase("model", "Waiting for the model")
            }

            // The reply, rendered line by line as its markdown arrives.
            is ChatEvent.Chunk -> {
                answer.append(event.text)
                answerLines(markdown.feed(event.text))
                out.phase("writing-answer", "Writing")
            }

            // The reply is complete.
            is ChatEvent.Answered -> { flush(); answered = true }
            // The end of the turn. A thought still open closes with it.
            is ChatEvent.Done -> flush()
            // A failure: what was rendered so far stays, followed by the reason.
            is ChatEvent.Error -> { flush(); work(theme.danger("\u2717 ${event.reason}")) }

            is ChatEvent.Compacting -> out.phase("compacting", "Compacting the conversation")
            is ChatEvent.Compacted -> work(theme.muted("Compacted ${event.replaced} earlier turns into a summary (${tokens(event.tokens)} tokens)."))

            // A reply that arrives whole is rendered at once.
            is ChatEvent.Drew -> { picturesIn(event.markdown); answerLines(markdown.render(event.markdown)) }

            // A file handed back in the chat; an image one counts as a picture.
            is ChatEvent.Filed -> {
                // Only files that have an id and an image content type count as pictures. Other
                // files get the File line only.
                if (event.id != null && event.contentType?.startsWith("image/") == true) {
                    picture(event.filename, "/api/attachments/${event.id}")
                }
                work(theme.muted(
                    "File: ${event.filename}${event.contentType?.let { " ($it)" } ?: ""}",
                ))
            }

            is ChatEvent.PersonRead -> work(
                theme.success("\u2713 ") +
                    theme.muted("read: ${oneLine(event.text)}"),
            )

            // Text the agent says between calls, shown muted, a line at a time.
            is ChatEvent.Said -> {
                val text = event.text.trim()
                if (text.isNotEmpty()) write(Kind.WORK, text.lines().map { theme.muted(markdown.inline(it)) })
            }

            else -> {}
        }
    }

    /** Finish the reply: flush the markdown renderer and leave any answer intact. */
    fun flush() {
        // Images are collected from the whole reply at flush time, not per chunk, so a markdown
        // image split across chunks is still found.
        picturesIn(answer.toString())
        closeThinking(null)
        // finish() releases any markdown still held back, such as a line without its newline.
        answerLines(markdown.finish())
    }

    /**
     * Close the thinking streamed so far: write it out, folded or in full, and keep
     * it in [blocks] and [details].
     *
     * @param thought the closing event, with its text and duration. Its text is
     *                used only when what was streamed in is blank.
     */
    private fun closeThinking(thought: ChatEvent.Thought?) {
        // Returns early when nothing was streamed and either no Thought closed it or one was just
        // written out. A Thought after a streamed block then does not add the same block twice.
        if (thinking.isEmpty() && (thought == null || justClosed)) return
        // Streamed text wins; the Thought's own text is used only when the stream was blank, as
        // for a thought that arrives whole.
        val text = thinking.toString().ifBlank { thought?.text.orEmpty() }
        if (text.isBlank()) return
        // Duration comes from the event when it carries a positive one, else from the first
        // streamed token, else -1, which forHowLong shows as no duration at all.
        val milliseconds = when {
            thought != null && thought.millis > 0 -> thought.millis
            thinking.isNotEmpty() -> System.currentTimeMillis() - thinkingStarted
            else -> -1L
        }
        // The buffer is cleared before the block is written, so thinkingSince reads 0 from here
        // on.
        thinking.setLength(0)
        out.thinking(null)
        justClosed = true
        val block = ThinkingBlock(text, milliseconds)
        blocks += block
        details += Detail.Thought(block)
        // The block as the thinking mode shows it, and in full.
        either(fold(block, thinkingMode, theme, out.width()),
               fold(block, "expanded", theme, out.width()))
    }

    private enum class Kind { WORK, ANSWER }

    /** Write work lines that show folded or in full, each set spaced from what came before. */
    private fun either(folded: List<String>, full: List<String>) {
        // The blank separator is added to both the folded and the full set, so the two stay
        // aligned line for line.
        fun spaced(lines: List<String>) = if (lines.isNotEmpty() && lastKind != null) listOf("") + lines else lines
        if (folded.isEmpty() && full.isEmpty()) return
        out.lines(spaced(folded), spaced(full))
        // lastKind changes only when the folded form has lines. Hidden thinking writes nothing
        // visible, so it does not count as the last thing written.
        if (folded.isNotEmpty()) lastKind = Kind.WORK
    }

    /** Write rendered reply text as answer lines. */
    private fun answerLines(rendered: String) {
        // The trailing newline is removed before splitting, so "a\nb\n" gives two lines and not a
        // third empty one.
        if (rendered.isNotEmpty()) write(Kind.ANSWER, rendered.removeSuffix("\n").split('\n'))
    }

    /** Write a single work line. */
    private fun work(line: String) = write(Kind.WORK, listOf(line))

    /**
     * Write lines, with a blank line before every work line group and between
     * lines of different kinds.
     */
    private fun write(kind: Kind, lines: List<String>) {
        if (lines.isEmpty()) return
        // A blank line goes before every work group, and between answer lines only when the kind
        // changes. Consecutive answer chunks therefore run on without gaps.
        if (lastKind != null && (kind == Kind.WORK || lastKind != kind)) out.line("")
        lastKind = kind
        lines.forEach(out::line)
    }

    // ---- pure formatting helpers (unit-testable) ---------------------------------------------

    companion object {
        /**
         * A picture written into the reply as markdown — `![alt](url)`, the url bare
         * or between `<` and `>`, with an optional title.
         */
        val MARKDOWN_IMAGE = Regex("""!\[([^\]]*)]\(\s*<?([^)\s>]+)>?(?:\s+"[^"]*")?\s*\)""")


        /**
         * The line for a finished call: the tool, what it was given, how long it
         * took, and a summary of what came back.
         */
        fun calledLine(theme: Theme, tool: String, arguments: String, result: String, failed: Boolean, millis: Long?, width: Int): String {
            val asked = if (tool == "ask_agent") runCatching { Json.parse(arguments).str("agent") }.getOrNull() ?: "an agent" else null
            val what = asked?.let { " asked $it" } ?: " ${argumentSummary(arguments, (width / 2).coerceAtLeast(20))}"
            // A process that ran but exited non-zero counts as failed too.
            val tree = runCatching { Json.parse(result) }.getOrNull()
            // A JSON exitCode is read from a nested "result" object when there is one, otherwise
            // from the top level. A missing or unparsable result leaves exit null.
            val exit = tree?.takeIf { it.isObject }?.let { (if (it["result"]?.isObject == true) it["result"] else it).long("exitCode") }
            val failedCall = failed || (exit != null && exit != 0L)
            val time = millis?.let { " \u00b7 ${seconds(it)}" } ?: ""
            val line = "${if (failedCall) theme.danger("\u2717") else theme.success("\u2713")} ${theme.bold(tool)}${theme.muted(what + time)}"
            // The summary gets the width left after the visible, uncolored length of the head and
            // four columns for the separator. It is never given less than 12.
            val room = width - visibleLength(line) - 4
            val answer = resultSummary(result, room.coerceAtLeast(12))
            return line + theme.muted(" \u00b7 ") + if (failedCall) theme.danger(answer) else theme.dim(theme.muted(answer))
        }

        /**
         * A thinking block as lines: nothing when hidden, the marker and the wrapped
         * text when expanded, otherwise the marker alone.
         */
        fun fold(block: ThinkingBlock, mode: String, theme: Theme, width: Int): List<String> = when (mode) {
            "hidden" -> emptyList()
            "expanded" -> listOf(theme.thinking("\u25be Thought") + theme.muted(forHowLong(block.millis))) +
                wrapped(block.text, width - 4).map { "  ${theme.muted("\u2502 ")}${theme.dim(theme.muted(it))}" }
            else -> listOf(theme.thinking("\u25b8 Thought") + theme.muted(forHowLong(block.millis)))
        }

        private fun forHowLong(millis: Long) = if (millis >= 0) " for ${seconds(millis)}" else ""

        /**
         * The contents of [details] as printable lines, in order: thoughts expanded,
         * tool calls with what they were given and what they answered.
         */
        fun detailLines(details: List<Detail>, theme: Theme, width: Int): List<String> {
            // Detail bodies are indented four columns and so get six fewer, never fewer than 20.
            val w = (width - 6).coerceAtLeast(20)
            return details.flatMap {
                when (it) {
                    is Detail.Thought -> fold(it.block, "expanded", theme, width) + ""
                    is Detail.Tool -> listOf("${if (it.failed) theme.danger("\u2717 ") else theme.success("\u2713 ")}${theme.bold(it.name)}${it.millis?.let { theme.muted(" \u00b7 %.1fs".format(it / 1000.0)) } ?: ""}",
                        theme.muted("  given")) + indented(w, readable(theme, it.arguments.ifBlank { "{}" })) +
                        theme.muted("  answered") + indented(w, readable(theme, it.result)) + ""
                }
            }
        }

        /**
         * Text fitted to [width] columns (at least 20) by breaking on spaces, or
         * hard where a line has no space in its latter half.
         */
        fun wrapped(text: String, width: Int): List<String> {
            val w = width.coerceAtLeast(20)
            return text.trim().lines().flatMap { line ->
                if (line.length <= w) listOf(line)
                else buildList {
                    var rest = line
                    while (rest.length > w) {
                        // Break at the last space at or before w, but only if it lies past w/2;
                        // otherwise cut hard at w. With w=20 and a space at index 5, the line is
                        // cut at 20 instead, so no short stub is left.
                        val cut = rest.lastIndexOf(' ', w).let { if (it > w / 2) it else w }
                        add(rest.substring(0, cut))
                        // The remainder starts at the cut; a leading space left from a soft break
                        // is dropped, so each wrapped line begins with a word.
                        rest = rest.substring(cut).trimStart()
                    }
                    add(rest)
                }
            }
        }

        /**
         * The agent an `ask_agent` call is asking, if that is what this one is —
         * shown as a conversation, not a tool.
         */
        fun askedAgent(call: ChatEvent.Call): String? =
            if (call.tool != "ask_agent") null else runCatching { Json.parse(call.arguments).str("agent") }.getOrNull() ?: "an agent"

        /** Text on one line: runs of whitespace squeezed to a single space. */
        fun oneLine(text: String): String = text.replace(Regex("""\s+"""), " ").trim()

        /** A seconds label for a thinking duration: "4.2s", or "2m 5s" past a minute. */
        fun seconds(millis: Long): String =
            if (millis < 60_000) "%.1fs".format(millis / 1000.0) else "${millis / 60000}m ${(millis % 60000) / 1000}s"

        /** A compact token count: "825", "3.4k", "12k", "2.1M". */
        fun tokens(n: Long): String = when {
            // At 10 000 and up thousands drop the decimal: 12 345 gives "12k". Below that one
            // decimal is kept: 3 400 gives "3.4k".
            n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
            n >= 10_000 -> "${n / 1000}k"
            n >= 1_000 -> "%.1fk".format(n / 1000.0)
            else -> n.toString()
        }

        /** A footer cost: "$0.0023", "$1.20", or "–" when there is none. */
        fun cost(c: Double?): String = when {
            c == null -> "–"
            // Costs under a cent keep four decimals so they do not round to $0.00.
            c < 0.01 -> "$%.4f".format(c)
            else -> "$%.2f".format(c)
        }

        // ---- tool-call lines: per-tool argument + result summaries ---------------------------------

        /**
         * A one-line summary of a tool call's arguments — the command/query/path the
         * model gave it, rather than the tool it goes through.
         */
        fun argumentSummary(arguments: String, width: Int): String {
            val json = runCatching { Json.parse(arguments.ifBlank { "{}" }) }.getOrNull()
            // For a JSON object, the first of these keys that reads as a string is shown.
            // Otherwise up to three fields are shown as k=v. Input that is not JSON is shown as
            // given.
            val raw = if (json != null && json.isObject) {
                listOf("command", "query", "path", "url", "name", "key", "text")
                    .firstNotNullOfOrNull { json.str(it) }
                    ?: json.properties().take(3).joinToString(", ") { (k, v) -> "$k=${if (v.isTextual) v.textValue() else v.toString()}" }
            } else arguments
            return clip(oneLine(raw), width)
        }

        /**
         * A one-line summary of a tool result, in terms of the tool's own shape: a
         * `terminal_command` JSON result collapses to "exit <code> · <stdout>", an
         * error to "<message>".
         */
        fun resultSummary(result: String, width: Int): String {
            val tree = runCatching { Json.parse(result) }.getOrNull()
            // A result may come wrapped as {"result":{...}}.
            val json = if (tree != null && tree.isObject && tree["result"]?.isObject == true) tree["result"] else tree
            val raw = when {
                json != null && json.isObject && json.has("error") -> json.str("error") ?: result
                json != null && json.isObject && json.has("exitCode") ->
                    "exit ${json.str("exitCode")}${json.str("stdout")?.let { " \u00b7 ${oneLine(it)}" } ?: ""}"
                else -> result.lineSequence().firstOrNull { it.isNotBlank() } ?: "(nothing)"
            }
            // The "(+n lines)" note is added only for non-JSON results, since JSON is summarized
            // by its fields. Its length is taken from the room before clipping, so the total still
            // fits.
            val extra = result.lines().size.let { if (it > 1 && json == null) " (+${it - 1} lines)" else "" }
            // The summary is clipped to at least 10 columns even when the note uses up the width.
            return clip(oneLine(raw), (width - extra.length).coerceAtLeast(10)).let { "$it$extra" }
        }

        fun clip(text: String, width: Int): String {
            // The width is never below 8, even when a caller passes a negative room.
            val w = width.coerceAtLeast(8)
            return when {
                // Overflow keeps w-1 characters plus an ellipsis, so the result is exactly w long.
                // With w=8, "abcdefghij" becomes "abcdefg…".
                text.length > w -> text.take(w - 1) + "\u2026"
                else -> text
            }
        }

        /**
         * A call's arguments or result as readable lines: JSON objects and arrays
         * pretty-printed, a process result split into its other fields on one line
         * and its stdout and stderr lines (stderr in the warning colour). Anything
         * else goes back as it came.
         */
        private fun readable(theme: Theme, text: String): List<String> {
            // Input that does not parse, or a JSON scalar, is returned line by line unchanged.
            val tree = runCatching { Json.parse(text) }.getOrNull() ?: return text.lines()
            if (!tree.isObject && !tree.isArray) return text.lines()

            // The fields other than the streams go on one line; the streams keep their own lines.
            if (tree.isObject && (tree.has("stdout") || tree.has("stderr"))) {
                // The streams are removed from a copy, so tree still has stdout and stderr for the
                // lines below.
                val others = tree.deepCopy<ObjectNode>().also { it.remove("stdout"); it.remove("stderr") }
                val head = others.takeIf { it.size() > 0 }?.properties()?.joinToString(" \u00b7 ") { (k, v) ->
                    "$k ${if (v.isTextual) v.textValue() else v.toString()}"
                }
                val stdout = tree["stdout"]?.asText()?.trimEnd()?.takeIf { it.isNotEmpty() }?.lines().orEmpty()
                val stderr = tree["stderr"]?.asText()?.trimEnd()?.takeIf { it.isNotEmpty() }?.lines().orEmpty()
                    .map { theme.warning(it) }
                return listOfNotNull(head) + stdout + stderr
            }
            return Json.pretty(tree).lines()
        }

        /** Lines fitted to [w] columns — longer ones wrap at spaces — and indented by four. */
        private fun indented(w: Int, lines: List<String>) = lines.flatMap { line ->
            if (visibleLength(line) <= w) listOf(line)
            else wrapped(stripAnsi(line), w)
        }.map { "    $it" }
    }
}

package io.telrarel.orknux.shell

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jline.reader.LineReader
import org.jline.terminal.Terminal
import org.jline.terminal.TerminalBuilder
import org.jline.terminal.impl.DumbTerminal

class Interactive(
    args: List<String>,
    private var config: Config,
    /** Directory the shell was started in; reviews are gathered relative to it. */
    private val start: Path,
) {
    private val terminal: Terminal =
        when {
            Platform.isIntegration -> DumbTerminal(System.`in`, System.out)
            else ->
                TerminalBuilder
                    .builder()
                    .name("orknux")
                    .jansi(true)
                    .encoding(Charsets.UTF_8)
                    .build()
        }
    internal val api = Api(config)
    private val theme: Theme
    private val links: Links

    init {
        // Dumb or integration terminals and --no-color turn off both colour and OSC 8 links.
        val noColour = Platform.isIntegration || Platform.terminalIsDumb || args.contains("--no-color")
        theme = Theme(enabled = !noColour)
        links = Links(useOsc8 = !noColour)
    }

    /** Lock held while a picker owns the terminal output. */
    private val out = Any()
    private lateinit var reader: LineReader
    internal lateinit var conversation: Conversation

    /**
     * What the session is doing:
     *
     * - [READING] — input goes to the line editor.
     * - [TURN] — a turn is running and keys are read raw; Ctrl-C or Esc stops a running goal.
     * - [OTHER] — anything else.
     */
    @Volatile private var phase = Phase.READING

    private enum class Phase { READING, TURN, OTHER }

    private lateinit var region: LiveRegion

    private val goals = GoalApi(api)
    @Volatile private var goal: GoalState? = null

    @Volatile internal var lastTurn: TurnRenderer? = null

    private val followed = ConcurrentHashMap<String, Int>()

    /** Follows the chat one turn after another for as long as its goal is running. */
    private fun follow(chatId: String) {
        val turn = object : TurnOutput {
            override fun line(text: String) {
                say(text, prefix = "")
            }

            override fun lines(folded: List<String>, full: List<String>) {
                sayEither(folded, full)
            }

            override fun phase(key: String, text: String) {
                if (!region.active) return
                val g = goal ?: return
                // Iterations are shown 1-based: iteration 0 of max 5 reads "iteration 1 of 5"; a
                // null maximum shows "∞".
                val iteration = "Goal · iteration ${g.iteration + 1} of " +
                    "${g.maxIterations ?: "∞"} · ${stripAnsi(text).lowercase()}"
                region.phase("goal:$key", iteration)
            }

            override fun width(): Int = this@Interactive.width()
        }
        while (goal?.running == true) {
            var renderer = TurnRenderer(
                theme,
                turn,
                if (config.thinking == "hidden") "hidden" else "collapsed",
                links,
            )
            var followed = false
            phase = Phase.TURN
            followLive()
            region.phase("goal", "Goal · iteration ${(goal?.iteration ?: 0) + 1} of " +
                "${goal?.maxIterations ?: "∞"} · working")
            region.start { below() }
            val ticker = Thread.ofPlatform().daemon().start {
                var ticks = 0
                while (phase == Phase.TURN) {
                    tickTurn()
                    // Ten ticks of 100 ms make about one second between footer redraws.
                    if (++ticks % 10 == 0) footer() // about once a second
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
            // Raw mode so Ctrl-C and Esc arrive as keys while the goal runs.
            val saved = terminal.enterRawMode()
            val reading = Thread.ofPlatform().daemon().start {
                val input = terminal.reader()
                while (phase == Phase.TURN && !Thread.currentThread().isInterrupted) {
                    val key = try {
                        input.read(100)
                    } catch (e: Exception) {
                        break
                    }
                    // Only key codes 3 (Ctrl-C) and 27 (Esc) stop the goal; read timeouts and any
                    // other key just loop again.
                    if (key != 3 && key != 27) continue
                    runCatching { goals.stop(chatId) }
                    region.halt("Goal stopped")
                    break
                }
            }
            try {
                api.client.stream("/api/chats/$chatId/follow?wait=true", null) { frame ->
                    if (frame.event == "following") followed = true
                    val event = ChatEvent.of(frame)
                    conversation.heard(event)
                    renderer.handle(event)
                    Unit
                }
            } catch (e: OrknuxException) {
                say(theme.danger("✗ " + (e.message ?: "Lost the chat.")))
            } finally {
                renderer.flush()
                // Leaving TURN before interrupting ends both the ticker loop and the key loop,
                // which each test the phase.
                phase = Phase.OTHER
                reading.interrupt()
                // Waits up to 500 ms for the key reader to leave, so it no longer reads the
                // terminal once the line editor takes input back.
                reading.join(500)
                ticker.interrupt()
                region.stop()
                // Restores the attributes saved before raw mode, on success or failure of the
                // stream.
                terminal.attributes = saved
            }
            val before = goal
            // A failed lookup sets the goal to null, which ends the follow loop.
            val now = runCatching { goals.current(chatId) }.getOrNull()
            goal = now
            // The verdict is printed the first time a goal is seen, or when its iteration or
            // status changed.
            if (now != null && (before == null || now.iteration != before.iteration || now.status != before.status)) {
                say(Goals.verdictLine(now, theme))
            }
            conversation.refresh()
            // If the stream never reported "following" while the goal still runs, wait a second so
            // the loop does not re-request at once.
            if (!followed && now?.running == true) Thread.sleep(1_000)
        }
        footer()
    }

    /** See whether the supervisor has moved the goal since the last look. */
    private fun checkGoal() {
        // Only looks again when the last known goal was running.
        val before = goal?.takeIf { it.running } ?: return
        val id = conversation.chat?.id ?: return
        val now = runCatching { goals.current(id) }.getOrNull() ?: return
        goal = now
        if (now.iteration != before.iteration || now.status != before.status) {
            say(Goals.verdictLine(now, theme))
        }
        // Resumes following when the goal is still running.
        if (now.running) follow(id)
    }

    private fun review(argument: String) {
        val request = Review.parse(argument)
        val diff = Review.gather(request, start)
        // A 12345-character diff over 2 files reads "2 files, 12,345 characters"; exactly one file
        // drops the "s".
        say(theme.muted("Reviewing ${diff.description}: ${diff.files.size} file${if (diff.files.size == 1) "" else "s"}, ${"%,d".format(diff.diff.length)} characters."))
        diff.cut?.let { say(theme.warning(it)) }
        // A review skill is only used when the workspace has a command marker to call it with.
        val prefix = conversation.workspace.commandMarker
        val skill =
            if (prefix != null) {
                Review.skillFor(skillsCached())
            } else {
                null
            }
        if (skill != null) say(theme.muted("With the skill ") + theme.accent(prefix + skill.key))

        turn(Review.message(diff, skill?.let { prefix + it.key }))
        val findings = Review.findings(lastTurn?.answer?.toString().orEmpty())
        for (line in Review.render(findings, diff.root, theme, links)) say(line)
        // The fix turn runs only when it was asked for and the review found something.
        if (request.fix && findings.isNotEmpty()) turn(Review.fixMessage())
    }

    /**
     * @see Picker
     * @param closeKey a key code handed to the picker for closing it.
     */
    private fun <T> chooseFrom(
        what: String,
        items: List<T>,
        current: Int = 0,
        closeKey: Int? = null,
        label: (T) -> String,
    ): T? {
        if (items.isEmpty()) return null
        // Without ANSI support the choice falls back to a numbered list read from the prompt; an
        // empty answer cancels.
        if (!this::region.isInitialized || !region.ansi) {
            say(theme.bold(what))
            items.forEachIndexed { i, item -> say("  " + theme.accent("${i + 1}.") + " " + label(item)) }
            val answer = ask(theme.muted("Number (Enter to cancel) › "))
            if (answer.isEmpty()) return null
            return SlashCommands.pick(items, answer) { stripAnsi(label(it)) }
        }
        say("")
        val picker = Picker(
            write = { text -> terminal.writer().print(text); terminal.writer().flush() },
            read = { ms -> terminal.reader().read(ms.toLong().coerceAtLeast(0)) },
            theme = theme,
            height = { terminal.height.takeIf { it > 0 } ?: 24 },
            width = ::width,
            closeKey = closeKey,
        )
        // The list start is taken before raw mode so giveBack can hand the lines back after the
        // picker closes.
        val start = listStart()
        val saved = terminal.enterRawMode()
        val index = try {
            synchronized(out) { picker.choose(what, items.map(label), current) }
        } finally {
            terminal.attributes = saved
        }
        giveBack(picker, start)
        // A null index means the picker was closed without a choice.
        return index?.let { items[it] }
    }
}

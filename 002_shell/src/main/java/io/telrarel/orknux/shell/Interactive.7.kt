package io.telrarel.orknux.shell

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jline.reader.EndOfFileException
import org.jline.reader.LineReader
import org.jline.reader.UserInterruptException
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal
import org.jline.utils.Status

class Interactive(
    private val terminal: Terminal,
    private var config: Config,
    private val api: Api,
    private val theme: Theme,
    private val links: Links,
    private val out: Any,
    private val start: Path,
) {
    private lateinit var reader: LineReader
    private var status: Status? = null

    private lateinit var conversation: Conversation

    private enum class Phase { READING, TURN, OTHER }

    /** The chat whose turn is streaming; null when no turn is followed. */
    @Volatile
    private var active: Conversation? = null

    @Volatile
    private var phase = Phase.OTHER

    private lateinit var region: LiveRegion

    /** The newest reasoning while a turn streams; null once it has ended. */
    @Volatile
    private var liveThinking: String? = null

    /** When the current reasoning began. */
    @Volatile
    private var thinkingSince = 0L

    /** The renderer of the latest followed turn. */
    @Volatile
    private var lastTurn: TurnRenderer? = null
    private var lastThinking: List<ThinkingBlock> = emptyList()

    /** Reset when the person types an answer. */
    @Volatile
    private var lastBlank = false

    /** Whether streaming reasoning is shown in the live region. */
    @Volatile
    private var unfolded = false

    private val followed = ConcurrentHashMap<String, Int>()

    /**
     * Asks a person question and sends the answer: one option or several, plus the person's own
     * words where the question allows them. False when nothing was answered.
     */
    private fun ask(q: PersonQuestion): Boolean {
        // With no asker, nothing is appended to the question.
        val asker = q.askedBy?.let { theme.muted("  · $it asks") }.orEmpty()
        say(theme.bold(q.question) + asker)
        q.items.forEach { say(theme.muted("  • ") + it) }
        say("")
        val own = q.allowsText
        // Each option with its description after a dash; the own-words row comes last.
        val rows = q.options
            .map { o -> "${o.label}${o.description?.let { theme.muted(" - $it") }.orEmpty()}" } +
            listOfNotNull(if (own) theme.muted("Answer in my own words") else null)

        val picked: Set<Int> = if (!q.multiple) {
            setOf(
                chooseFrom("Answer", rows.indices.toList()) { rows[it] }
                    ?: return false,
            )
        } else {
            pickMany("Answer", rows) ?: return false
        }

        // The own-words row sits just past the options.
        val others = q.options.size
        var text: String? = null
        // The own-words row's index equals the option count, so picking it is detected by
        // membership of that index.
        if (own && others in picked) {
            text = try {
                reader.readLine(theme.accent("› ") + theme.muted("your answer: ")).trim()
                    .also { lastBlank = false }
            } catch (_: UserInterruptException) {
                return false
            } catch (_: EndOfFileException) {
                return false
            }
            // A blank own answer counts as no answer: nothing is sent and the caller sees false.
            if (text.isEmpty()) return false
        }

        // The own-words index is filtered out because it has no option behind it; the words go in
        // text instead.
        api.answerQuestion(
            q.id,
            ids = picked.filter { it < others }.map { q.options[it].id },
            text = text,
            multiple = q.multiple,
        )
        // The confirmation names the chosen labels and the person's own words, quoted.
        val picks = picked.filter { it < others }.map { q.options[it].label } +
            listOfNotNull(text?.let { "\"$it\"" })
        say("")
        say(theme.success("✓ ") + theme.muted("Answered: ") + picks.joinToString(", "))
        say("")
        return true
    }

    /**
     * Lets the person pick several of [rows]. On an ANSI terminal a live picker is drawn; elsewhere
     * the rows are listed numbered and the picks are read as comma-separated numbers.
     * Null when nothing was picked.
     */
    private fun pickMany(q: String, rows: List<String>): Set<Int>? {
        if (!region.ansi) {
            say(theme.bold(q))
            rows.forEachIndexed { i, row -> say("  ${theme.accent("${i + 1}.")} $row") }
            val line = ask(theme.muted("Numbers, separated by commas (Enter to leave it) › "))
            if (line.isEmpty()) return null
            // Numbers are 1-based on screen. Out-of-range entries are dropped and repeats
            // collapse, so "2, 2, 9" over three rows gives {1}. Input with no valid number gives
            // null.
            return line.split(',')
                .mapNotNull { it.trim().toIntOrNull()?.minus(1) }
                .filter { it in rows.indices }
                .toSet()
                .ifEmpty { null }
        }
        say("")
        val chooser =
            Picker(
                write = { text ->
                    terminal.writer().print(text)
                    terminal.writer().flush()
                },
                readKey = { timeout ->
                    val t = if (timeout < 0) 0L else timeout
                    terminal.reader().read(t)
                },
                theme = theme,
                height = { terminal.height.takeIf { it > 0 } ?: 24 },
                redrawRows = ::underPrompt,
            )
        // The row where the list starts, so the screen can be handed back after picking.
        val startRow = listStart()
        val saved = terminal.enterRawMode()
        // The picker draws under the output lock so nothing else writes into it.
        val chosen = try {
            synchronized(out) { chooser.chooseMany(q, rows) }
        } finally {
            // Raw mode is undone even when the picker throws, so the shell never returns to a raw
            // terminal.
            terminal.setAttributes(saved)
        }
        // The screen is handed back only after the normal terminal attributes are restored.
        giveBack(chooser, startRow)
        return chosen
    }

    /** Follows [chatId]'s turn woken by an answer and draws it live until the stream ends. Signals
     *  are off while it streams, so Ctrl-C reaches [keysDuringTurn] as a key. */
    private fun followWake(chatId: String, into: Conversation) {
        val output =
            object : TurnOutput {
                override fun line(text: String) {
                    say(text, after = "")
                }
                override fun lines(folded: List<String>, full: List<String>) {
                    sayEither(folded, full)
                }
                override fun phase(
                    key: String,
                    text: String,
                ) {
                    region.phase(key, text)
                }
                override fun thinking(text: String?) {
                    // Dated from when reasoning began, not from when it last changed.
                    if (text != null && liveThinking == null) thinkingSince = System.currentTimeMillis()
                    liveThinking = text
                    region.setThinkingHint(detailsHint())
                    // Folded, the region shows no reasoning text.
                    region.thinking(if (unfolded) text else null)
                }
                override fun width(): Int = this@Interactive.width()
            }
        // Any setting but "hidden" shows thinking collapsed.
        val renderer = TurnRenderer(theme, output, thinkingMode = if (config.thinking == "hidden") "hidden" else "collapsed", links = links)
        // These are set before the ticker and key threads start, so both see the TURN phase on
        // their first check.
        active = into
        lastTurn = renderer
        phase = Phase.TURN
        followLive()
        // The attributes saved here still have ISIG on, so restoring them brings Ctrl-C back as a
        // signal.
        val saved = terminal.enterRawMode()
        var raw = terminal.attributes
        raw.setLocalFlag(Attributes.LocalFlag.ISIG, false)
        terminal.attributes = raw
        region.setThinkingHint(detailsHint())
        region.phase("woken", theme.muted("Taking your answer"))
        region.start { below() }
        // Ticks the turn every 100 ms and redraws the footer every tenth tick while the turn runs.
        val ticker =
            Thread.ofPlatform().daemon().start {
                var beats = 0
                while (phase == Phase.TURN) {
                    tickTurn()
                    // At 100 ms per tick, the footer is redrawn about once a second.
                    if (++beats % 10 == 0) footer()
                    try {
                        Thread.sleep(100)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        // Reads keys while the turn streams.
        val keys =
            Thread.ofPlatform().daemon().name("orknux-shell-keys").start {
                keysDuringTurn()
            }
        try {
            api.client.stream(
                "/api/chats/$chatId/follow?wait=true",
                null,
                { into.following(it) },
            ) { frame ->
                val event = ChatEvent.of(frame)
                into.heard(event)
                renderer.handle(event)
            }
        } catch (error: OrknuxException) {
            // A failure without a message still gets a readable line.
            say(theme.danger("✗ ${error.message ?: "Lost the chat."}"))
        } finally {
            into.followed()
            renderer.flush()
            // The phase changes first so the ticker stops.
            phase = Phase.OTHER
            keys.interrupt()
            // The wait is capped at 500 ms, so a key thread stuck in a read cannot hold up the
            // shell.
            keys.join(500)
            ticker.interrupt()
            liveThinking = null
            active = null
            region.stop()
            // Attributes are restored last, after the live region has stopped drawing.
            terminal.setAttributes(saved)
        }
        // Only reached when the stream ended or failed with an OrknuxException. Any other
        // exception propagates past here.
        lastThinking = renderer.blocks.toList()
        // A failed refresh is ignored.
        try {
            into.refresh()
        } catch (_: Throwable) {
        }
        say("")
        footer()
    }

    /** A full-width rule: box-drawing dashes where the terminal's encoding can show them, plain ones elsewhere. */
    private fun rule(): String =
        theme.accent(
            (if (LiveRegion.unicodeFor(terminal.encoding()?.name())) "─" else "-")
                .repeat((width() - 1).coerceAtLeast(1)),
        )

    private fun framedPrompt(): String = rule() + "\n" + prompt()

    /** The rows under the prompt: slash-command hints clipped to the width, on an ANSI terminal once a
     *  conversation exists. */
    internal fun underPrompt(): List<String> =
        if (this::conversation.isInitialized && region.ansi) {
            val slash = slashRows()
            slash.map { LiveRegion.clip(it, width() - 1) }
        } else {
            emptyList()
        }

    /** Moves the cursor down so it sits just above the status bar. */
    private fun alignToFoot() {
        // A height of zero or less means the size is unknown, and the cursor is left where it is.
        if (region.ansi && status != null) terminal.height.takeIf { it > 0 }?.let { rows ->
            cursorRow()?.let { row ->
                val below0 = rows - barRows() - row
                if (below0 > 0) pullDown(below0)
            }
        }
    }

}

package io.telrarel.orknux.shell

import java.nio.file.Path
import org.jline.reader.LineReader
import org.jline.reader.UserInterruptException
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal

class Interactive(
    private val terminal: Terminal,
    private var config: Config,
    internal val api: Api,
) {
    private val theme = Theme(ColourDepth.of())
    private val links = Links(System.getenv("TERM_PROGRAM"), System.getenv("TERM"))
    private val start = Path.of(System.getProperty("user.dir"))
    private lateinit var reader: LineReader

    internal lateinit var conversation: Conversation

    @Volatile
    private var active: Conversation? = null
    internal var agents: List<Agent> = emptyList()

    @Volatile
    private var phase = Phase.READING
    private lateinit var region: LiveRegion

    @Volatile
    private var liveThinking: String? = null

    @Volatile
    private var thinkingSince = 0L

    @Volatile
    internal var lastTurn: TurnRenderer? = null
    private var lastThinking: List<ThinkingBlock> = emptyList()
    internal val attachments = mutableListOf<Attachment>()

    @Volatile
    private var lastBlank = false
    private val transcript = Transcript(theme, links)

    @Volatile
    private var unfolded = false

    private enum class Phase { READING, TURN, OTHER }

    /**
     * Runs one line of input. Returns true to keep looping, or false to quit.
     */
    private fun said(text: String): Boolean {
        val slash = SlashCommands.parse(text)
        if (slash != null) {
            // Quit returns before the blank lines, so nothing more is printed on the way out.
            if (slash.name == "quit") return false
            say("")
            command(slash)
            say("")
            return true
        }
        // Skills are tried before unknown commands, so a skill key is never reported as an unknown
        // command.
        skillCommand(text)?.let {
            turn(it)
            return true
        }
        SlashCommands.unknown(text)?.let { word ->
            val near = SlashCommands.nearest(word)
            say("")
            say(
                theme.warning("Unknown command /$word.") +
                    theme.muted(near?.let { " Did you mean /$it? " } ?: " ") +
                    theme.muted("/help lists them; nothing was sent."),
            )
            return true
        }
        if (text.startsWith("@")) {
            addressed(text)?.let { (agent, message) ->
                side(agent, message)
                return true
            }
        }
        PastedPaths.detect(text)?.let { paths ->
            val names = paths.joinToString(", ") { Path.of(it).fileName.toString() }
            val answer = ask(theme.accent("Attach $names? ") + theme.muted("[y/N] "))
            // An empty answer, including the one Ctrl-C gives, counts as no.
            if (answer.lowercase().startsWith("y")) {
                attach(paths)
                return true
            }
            // Anything but a clear yes is the user typing, so the words reach the agent instead.
        }
        turn(text)
        return true
    }

    /**
     * Turns a `/key` line that names a known skill into the workspace's command marker, followed by
     * the skill key and the rest of the line.
     *
     * Returns null for anything that is not a skill invocation, so an ordinary message that happens
     * to start with a slash still falls through.
     */
    private fun skillCommand(text: String): String? {
        if (!text.startsWith("/")) return null
        // The key ends at the first space or newline, so "/review this" gives "review".
        val key = text.substring(1).substringBefore(' ').substringBefore('\n')
        if (key.isEmpty()) return null

        // Skill commands work only from a workspace that declared a command marker.
        val marker = conversation.workspace.commandMarker ?: return null

        val skill = skillsCached().firstOrNull { it.key.equals(key, ignoreCase = true) } ?: return null
        // The skill's own key replaces what was typed. With skill key "review", "/Review now"
        // becomes the marker followed by "review now".
        return marker + skill.key + text.substring(1 + key.length)
    }

    /**
     * Splits an `@name` prefix into the agent it names and the message to give it, or returns null when
     * the text should go to the active agent instead.
     *
     * The name is matched against the known agents, longest name first. An unknown name is also null.
     * A known name with nothing after it is an error.
     */
    private fun addressed(text: String): Pair<Agent, String>? {
        // The escape keeps a name with a space in it addressable. Drop it before looking the name up.
        val body = text.removePrefix("@").replace("\\ ", " ")
        // Longest first, so "Ann Lee" wins over "Ann" when both are known.
        val agent = agents
            .sortedByDescending { it.name.length }
            .firstOrNull {
                // The name must end at whitespace or at the end of the text, so agent "bob" does
                // not match "@bobby hi".
                body.startsWith(it.name, ignoreCase = true) &&
                    (body.length == it.name.length || body[it.name.length].isWhitespace())
            } ?: return null
        val message = body.substring(agent.name.length).trim()
        // This throws out of said instead of falling through, so the text is never sent to the
        // active agent.
        if (message.isEmpty()) throw OrknuxException("Say something to ${agent.name}: @${agent.name} <message>")
        return agent to message
    }

    /** The accent marker in front of the first line of a user message. */
    private fun prompt(): String = theme.accent("› ")

    /** A blinking bar cursor, shown on every other 530 ms interval. One glyph wide. */
    private fun caret(): String = if (System.currentTimeMillis() / 530 % 2 == 0L) theme.text("▏") else " "

    private fun userLines(text: String): List<String> =
        text.split('\n').mapIndexed { i, l ->
            theme.message((if (i == 0) prompt() else "  ") + theme.text(l))
        }

    /**
     * Replaces the input readLine left on screen with the message as sent. Without ANSI support or
     * colour, the message only goes to the transcript.
     */
    private fun showSent(typed: String, text: String) {
        if (!region.ansi || theme.depth == ColourDepth.NONE) {
            text.split('\n').forEachIndexed { i, l -> transcript.add((if (i == 0) prompt() else "  ") + l) }
            return
        }
        // Rows the typed input took at the current width, each line after the two-column prompt,
        // plus one.
        val w = width()
        // Worked example at width 80: a 5-character line needs (5 + 1) / 80 + 1 = 1 row, and an
        // 80-character line needs (80 + 1) / 80 + 1 = 2 rows, so a one-line message of 5
        // characters gives rows = 2.
        val rows = 1 + typed.split('\n').sumOf { ((visibleLength(it) + 2 - 1) / w + 1).coerceAtLeast(1) }
        // Up over those rows, clear each one, and back up to the first.
        terminal.writer().print("\u001b[${rows}A" + "\u001b[2K\u001b[1B".repeat(rows) + "\u001b[${rows}A\r")
        terminal.writer().flush()
        lastBlank = false
        userLines(text).forEach { say(it) }
    }

    /** Reads a trimmed line at a prompt. Ctrl-C gives an empty answer. */
    private fun ask(prompt: String): String = try {
        reader.readLine(prompt).trim().also { lastBlank = false }
    } catch (e: UserInterruptException) {
        ""
    }

    /**
     * Sends one message and streams the reply, then returns to the prompt.
     *
     * [voice] is passed on to the send, and [heard], when given, sees every event of the reply.
     */
    private fun turn(
        text: String,
        into: Conversation = conversation,
        voice: Boolean = false,
        heard: ((ChatEvent) -> Unit)? = null,
    ) {
        val renderer = TurnRenderer(
            theme,
            object : TurnOutput {
                override fun line(text: String) = say(text, plain = "")
                override fun lines(folded: List<String>, full: List<String>) = sayEither(folded, full)
                override fun phase(key: String, text: String) = region.phase(key, text)

                override fun thinking(text: String?) {
                    // The start time is set only when thinking begins after none, so the elapsed
                    // time runs from the first thinking text and not from each update.
                    if (text != null && liveThinking == null) thinkingSince = System.currentTimeMillis()
                    liveThinking = text
                    region.setThinkingHint(detailsHint())
                    region.thinking(if (unfolded) text else null)
                }

                override fun width() = this@Interactive.width()
            },
            if (config.thinking == "hidden") "hidden" else "collapsed",
            links,
        )
        // Only the main conversation gets the pending attachments. A side conversation sends none
        // and leaves them queued.
        val sending = if (into === conversation) attachments.toList() else emptyList()
        // A blank line before the turn.
        say("")
        // The conversation this turn streams into.
        active = into
        lastTurn = renderer
        phase = Phase.TURN
        followLive()
        // Raw mode comes first, because the saved mode is what the finally block restores.
        val savedMode = terminal.enterRawMode()
        // ISIG off, so Ctrl-C reaches the key reader instead of raising SIGINT.
        val bits = terminal.attributes
        bits.setLocalFlag(Attributes.LocalFlag.ISIG, false)
        terminal.attributes = bits
        region.setThinkingHint(detailsHint())
        region.phase("model", "Waiting for the model")
        region.start { below() }
        val ticker = Thread.ofPlatform().daemon().name("orknux-shell-ticker").start {
            var t = 0
            while (phase == Phase.TURN) {
                tickTurn()
                // At 100 ms per tick, the footer redraws about once a second.
                if (++t % 10 == 0) footer()
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        // Keys pressed during the turn are read on their own thread, since this one blocks in send.
        val keys = Thread.ofPlatform().daemon().name("orknux-shell-keys").start { keysDuringTurn() }
        // Null when the conversation had no chat before this turn.
        val chatBefore = into.chat?.id
        try {
            into.send(text, sending.map { it.id }, voice) {
                renderer.handle(it)
                // A failing listener is logged and swallowed, so it cannot stop the reply from
                // streaming.
                heard?.let { h ->
                    try {
                        h(it)
                    } catch (e: Throwable) {
                        Trace.log("voice: $e")
                    }
                }
            }
            // Attachments are dropped only after a send that did not throw, so a failed turn keeps
            // them for the next message.
            if (sending.isNotEmpty()) attachments.removeAll(sending)
        } catch (failed: OrknuxException) {
            // Flush what was rendered before reporting the error.
            renderer.flush()
            say(theme.danger("✗ ${failed.message ?: "The server could not answer."}"))
        } finally {
            renderer.flush()
            // Phase changes before the interrupts, so the ticker loop exits on its next check even
            // if an interrupt lands outside its sleep.
            phase = Phase.OTHER
            keys.interrupt()
            // The joins are bounded, so a thread that will not stop cannot hold the prompt back
            // for more than about a second and a half.
            keys.join(1000)
            ticker.interrupt()
            ticker.join(500)
            liveThinking = null
            active = null
            region.stop()
            // The saved mode is restored last, which brings back ISIG and the mode from before
            // enterRawMode, even when the send threw.
            terminal.attributes = savedMode
        }
        lastThinking = renderer.blocks.toList()
        notePictures(renderer)
        if (chatBefore == null && api.startedWithoutOrigin) {
            say(theme.warning("This server does not know chats opened in Orknux Shell yet, so its agent cannot run commands here."))
        }
        if (!region.ansi) say(theme.muted(statusText()))
        say("")
        // A goal is checked only in the main conversation.
        if (into === conversation) checkGoal()
        answerQuestions(into)
    }
}

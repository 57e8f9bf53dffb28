package io.telrarel.orknux.shell

import io.telrarel.orknux.shell.TurnRenderer.Companion.argumentSummary
import io.telrarel.orknux.shell.TurnRenderer.Companion.oneLine
import io.telrarel.orknux.shell.TurnRenderer.Companion.tokens
import io.telrarel.orknux.shell.TurnRenderer.Companion.wrapped
import java.io.IOException
import java.io.InterruptedIOException
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import org.jline.keymap.KeyMap
import org.jline.reader.Binding
import org.jline.reader.Candidate
import org.jline.reader.Completer
import org.jline.reader.EndOfFileException
import org.jline.reader.LineReader
import org.jline.reader.MaskingCallback
import org.jline.reader.Reference
import org.jline.reader.UserInterruptException
import org.jline.reader.Widget
import org.jline.reader.impl.DefaultParser
import org.jline.reader.impl.history.DefaultHistory
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal
import org.jline.utils.AttributedString
import org.jline.utils.NonBlockingReader
import org.jline.utils.Status

/**
 * The interactive shell: a prompt, tool-call approvals and instant local commands.
 *
 * @param terminal the terminal, raw mode held only while a key is read.
 * @param store persists the user's shortcuts and colours across restarts.
 * @param config the current settings, replaced whenever the store is updated.
 */
class Interactive(private val terminal: Terminal,
                  private val store: ConfigStore,
                  private var config: Config,
                  internal val api: Api,
                  private val named: Pair<String?, String?> = null to null) {

    private enum class Phase {
        READING,
        TURN,
        OTHER
    }

    private val theme = Theme(config.theme)

    private val links = Links(Links.osc8For(config.links, theme.depth), api.client.server)

    // Lock for writes that go straight to the terminal.
    private val out = Any()

    private val start: Path = Path.of(System.getProperty("user.dir"))

    private lateinit var reader: LineReader

    // JLine's status bar at the foot of the terminal
    private var status: Status? = null

    /** The chat the user is writing in. */
    internal lateinit var conversation: Conversation

    /** The conversation a turn is streaming into, or null between turns. */
    @Volatile private var active: Conversation? = null

    /** The chats the user has opened by mentioning their agents. */
    private val sideChats = LinkedHashMap<String, Conversation>()

    /** The workspaces, as last fetched by /workspace. */
    private var workspaces: List<Workspace> = emptyList()

    /** The enabled agents of the current workspace. */
    internal var agents: List<Agent> = emptyList()

    /** The skills within the current agent's reach, as last fetched by /skill. */
    private var skills: List<Skill>? = null

    private lateinit var handler: CommandHandler

    private lateinit var device: DeviceLoop

    /**
     * Volatile because the usage thread and the INT handler read it from outside the thread that
     * sets it.
     */
    @Volatile private var phase = Phase.OTHER

    // Where the foot's content is drawn — anchored above the bar when Status is there
    private lateinit var region: LiveRegion

    private val goals = GoalApi(api.client)

    @Volatile private var goal: GoalState? = null

    private var models: List<Model>? = null

    /** The newest reasoning while a turn streams; null once it has ended. */
    @Volatile private var liveThinking: String? = null

    /** When the current reasoning began. */
    @Volatile private var thinkingSince: Long = 0L

    @Volatile private var wakeForApproval = false

    @Volatile private var sessionsAsked = false

    /** The renderer of the latest followed turn. */
    @Volatile internal var lastTurn: TurnRenderer? = null
    /** The thinking of the last turn shown. */
    private var lastThinking: List<ThinkingBlock> = emptyList()

    /** Pending attachments. */
    internal val attachments: MutableList<Attachment> = ArrayList()

    // Approvals waiting to be asked; the key loop asks them during a turn.
    private val approvals = LinkedBlockingQueue<Pending>()

    /** What the screen editor should show in the input line next. */
    private var prefill: String? = null

    // Update news looked up once at start, given up on after a short wait
    private val startingNews: UpdateNews? by lazy {
        runCatching {
            // A timeout or failure gives null through runCatching; a get timeout does not cancel
            // the future, so the check may still finish in the background.
            CompletableFuture.supplyAsync { DailyCheck.run(store, Updater()) }
                .get(STARTING_LOOK_MILLIS, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    /** Images attached as chips. */
    private val imageChips = ImageChips()

    private val pictures: MutableList<ShownPicture> = ArrayList()

    /**
     * The outcome of opening, failure included, is kept and reused by later pastes.
     */
    private val clipboard by lazy { Clipboards.find() }

    // The highlighted row of the slash list.
    @Volatile private var slashAt: Int = 0

    /** The line the slash list was closed on; the list stays shut while the buffer still reads exactly that. */
    @Volatile private var slashDismissed: String? = null

    /** The command the slash list is being read for, set only while its completions are asked. */
    @Volatile private var listingTyped: String? = null

    private val completions by lazy { Completions(CompletionSourceBridge(this)) }

    private var bound: Map<String, Int> = emptyMap()

    private var defaultMain: Map<String, Binding>? = null

    // What is being read aloud, if anything; stopped on interrupt.
    @Volatile private var spoken: Reading? = null

    /** What the voice listener heard; the turn it feeds may not have started yet. */
    private val heardQueue = LinkedBlockingQueue<String>()

    /** Utterances still being transcribed. */
    private val transcribing = AtomicInteger()

    // What the user is typing while a turn runs.
    private val ahead = StringBuilder()

    /** Utterances heard while a turn is running, offered to the next turn. */
    private val queued = CopyOnWriteArrayList<String>()

    // When set, the key loop stops once no working subagent is followed, and Ctrl-C or Esc
    // return to the main chat.
    @Volatile private var promptFollow = false

    @Volatile private var aheadChoices: List<Completion> = emptyList()

    @Volatile private var aheadAt: Int = 0

    // The line as it was when Esc closed its completions.
    private var aheadDismissed: String? = null

    /** True while the last line on screen is blank. */
    @Volatile private var lastBlank = true

    /**
     * Number of leading transcript lines that repaint keeps at the top of the screen.
     */
    private var welcomeLines: Int = 0

    /** Everything said, kept for repaints. */
    private val transcript = Transcript()

    /**
     * Thinking starts unfolded only when the config says exactly "expanded".
     */
    @Volatile private var unfolded = config.thinking == "expanded"

    private val startedAt = System.currentTimeMillis()

    @Volatile private var titled: String? = null

    // The followed subagent's name, empty when none is followed, and the subagent itself.
    @Volatile private var viewing: String = ""

    /** The metadata of what it is reading, for the bar. */
    @Volatile private var viewed: Subagent? = null

    /** How much of each session has already been shown, to print only what is new. */
    private val followed = ConcurrentHashMap<String, Int>()

    /** The session being read, to mark it in the list. */
    @Volatile private var reading: String? = null

    /** The chat session [reading] belongs to: when the chat changes, the mark is reset. */
    private var readingRoot: String? = null

    /** How many sessions the bar shows for the chat, besides its own. */
    @Volatile private var sessionCount: Int = 0

    /** The chat the [sessionCount] belongs to: it invalidates the cache when it changes. */
    private var sessionCountFor: String? = null

    /** When the sessions were counted: to not ask again on every refresh. */
    @Volatile private var sessionCountAt: Long = 0L

    /**
     * Written by the update-check thread and read or cleared from the session thread, so each sees
     * the other's last write.
     */
    @Volatile private var updateWaiting: String? = null

    // Polls the session's token usage while a turn runs, measured from where the turn started
    private fun followLive() {
        Thread.ofVirtual().name("orknux-live-usage").start {
            val c0 = conversationOrNull()
            val from = c0?.usage
            // Server totals taken when the turn starts, so later polls add only this turn's growth
            // to the totals already in from. With from.inputTokens 1000, base.first 5000 and a
            // poll of 5300, the shown input is 1300.
            val base = c0?.llmSessionId?.let { id ->
                runCatching { api.session(id) }.getOrNull()?.let { it.inputTokens to it.outputTokens }
            } ?: (0L to 0L)
            // The loop and the thread end once phase leaves TURN.
            while (phase == Phase.TURN) {
                try {
                    Thread.sleep(LIVE_MILLIS)
                } catch (e: InterruptedException) {
                    return@start
                }
                // Checked again after the sleep so a turn that ended meanwhile causes no further
                // poll.
                if (phase != Phase.TURN) break
                val c = conversationOrNull() ?: continue
                val id = c.llmSessionId ?: continue
                // Usage is updated only while the conversation is the one the turn began in, since
                // base belongs to that session. Session counting below still runs after a switch.
                if (c === c0 && from != null) {
                    runCatching { api.session(id) }.getOrNull()?.let { s ->
                        val more = c.sessionSoFar(from.inputTokens + (s.inputTokens - base.first),
                            from.outputTokens + (s.outputTokens - base.second))
                        if (more) footer()
                    }
                }
                countSessions(true)
            }
        }
    }

    fun run(): Int {
        // Dumb terminals skip the screen takeover and draw nothing positional.
        val drawable = terminal.type != Terminal.TYPE_DUMB && terminal.type != Terminal.TYPE_DUMB_COLOR

        if (drawable) {
            takeScreen()
        }

        // Status may be unavailable on this terminal, in which case status stays null and the
        // region is not anchored.
        status = runCatching { Status.getStatus(terminal) }.getOrNull()

        // Reserve the bar's rows up front
        runCatching { status?.update(List(barRows()) { AttributedString("") }) }

        reader = buildReader()

        region = LiveRegion({ text -> terminal.writer().print(text); terminal.writer().flush() }, ::barRows, drawable, theme,
            LiveRegion.unicodeFor(terminal.encoding()?.name()))
        region.anchored = drawable && status != null

        // Ctrl-C interrupts only a running turn and is ignored in any other phase.
        terminal.handle(Terminal.Signal.INT) {
            if (phase == Phase.TURN) interruptTurn()
        }
        terminal.handle(Terminal.Signal.WINCH) { repaint() }

        val policy = CommandPolicy(config.commands)
        val runner = CommandRunner(config.shell)
        // The mode is looked up on each call, preferring the active side chat over the main
        // conversation.
        handler = CommandHandler(policy, runner, RunApprover(this), deviceReport(), { (active ?: conversation).mode }, { start })

        // A refused setup exits with code 1 before the device loop or footer starts.
        try {
            setUp()
        } catch (refused: OrknuxException) {
            println(theme.danger(refused.message ?: "Could not start."))
            return 1
        }

        policy.problems.forEach { say(theme.warning("Rule skipped: $it")) }
        theme.unknown.forEach { say(theme.warning("Theme entry ignored: $it")) }
        // Counts the transcript lines written so far, which include setup output and the warnings
        // above.
        welcomeLines = transcript.lines(unfolded).size
        if (drawable) toFoot()

        device = DeviceLoop(api.client, handler, deviceReport())
        device.start()
        footer()
        lookForUpdate()
        // Cleanup runs even if the loop throws. Each step after device.stop is wrapped in
        // runCatching, so one failure does not skip the rest.
        try {
            loop()
        } finally {
            device.stop()
            runCatching { status?.update(emptyList()) }
            runCatching { status?.close() }
            runCatching { reader.history.save() }
        }
        return 0
    }

    // Scrolls whatever is on screen out of view and puts the cursor home
    private fun takeScreen() {
        val rows = terminal.height
        // A height of zero or less means the size is unknown, so nothing is scrolled.
        if (rows <= 0) return

        // Moves to the last row and prints one newline per row before returning home. With 24
        // rows, 24 newlines push the old content off screen.
        terminal.writer().print("\u001B[${rows};1H" + "\n".repeat(rows) + "\u001B[H")
        terminal.writer().flush()
    }

    // Moves the cursor to the first column of the row just above the bar.
    private fun toFoot() {
        // A height of 0 or less means the size is unknown, so the cursor is left where it is.
        val rows = terminal.height.takeIf { it > 0 } ?: return
        // With 40 rows and a 3-row bar, this writes ESC[37;1H. The row never drops below 1.
        terminal.writer().print("\u001b[${(rows - barRows()).coerceAtLeast(1)};1H")
        terminal.writer().flush()
    }

    private fun setUp() {
        val who = config.user?.let { " as $it" } ?: ""
        say(theme.bold(theme.accent("Orknux Shell")) + theme.muted(" ${Version.VERSION} · ${api.client.server}$who"))
        // A null answer means no verdict, and the session goes on.
        api.compatibility()?.let { (ok, reason) ->
            if (!ok) throw OrknuxException(reason ?: "This server does not take this client.")
        }

        val workspace = Connection.workspace(api, config, named.first) { all ->
            chooseFrom("Workspaces", all) { it.name }
        } ?: throw OrknuxException("No workspace chosen.")

        agents = api.agents(workspace.id).filter { it.enabled }
        val agent = Connection.agent(agents, config, named.second) {
            api.chats(workspace.id)
        }

        conversation = Conversation(api, workspace, agent, config.mode)
        // Runs only after conversation is set, because it reads it.
        remember()
        // A null agent means the conversation goes to whichever agent was last used.
        val name = agent?.name ?: "the one you last talked to"
        say(
            theme.muted("Workspace ") + theme.text(workspace.name) +
                theme.muted(" · agent ") + theme.text(name) +
                theme.muted(" · mode ") + modeLabel(),
        )
        say(
            theme.muted(
                "/help for commands · @agent to ask another agent · ${keyName("details")} expands " +
                    "thoughts and tool calls · ${keyName("sessions")} sessions · ${pasteKey()} pastes a picture " +
                    "· Shift+Tab switches mode · Ctrl+C interrupts · Ctrl+D quits",
            ),
        )
        startingNews?.let { found ->
            // A withdrawn build gets its own warning line, then the usual offer.
            found.withdrawn?.let {
                say(
                    theme.warning("This version, ${Version.VERSION}, was withdrawn: $it")
                        + theme.muted(" · /update"),
                )
            }

            found.newer?.let {
                say(
                    theme.muted("Orknux Shell ") + theme.accent(it) +
                        theme.muted(" is out - ") + theme.accent("/update") + theme.muted(" to install it."),
                )
                // Kept so that /update knows which version to offer.
                updateWaiting = it
            }
        }
        say("")
    }

    // Saves the workspace, agent and mode to the config; skipped for Claude Code conversations.
    private fun remember() {
        val c = conversation
        if (c.claudeCode) return
        config = store.update {
            it.copy(workspaceId = c.workspace.id, workspace = c.workspace.name, agentId = c.agent?.id,
                agent = c.agent?.name, mode = c.mode)
        }
    }

    private fun buildReader(): LineReader {
        val parser = DefaultParser()
        // A line ending in a backslash is not submitted; the reader asks for more input under the
        // two-space secondary prompt.
        parser.setEofOnEscapedNewLine(true)
        // A line with an unclosed quote is still submitted instead of waiting for the closing quote.
        parser.setEofOnUnclosedQuote(false)
        parser.setEofOnUnclosedBracket()
        parser.setEscapeChars(charArrayOf('\\'))
        parser.setQuoteChars(charArrayOf('"', '\''))

        // The history file sits next to the config file.
        val history = store.path.resolveSibling("orknux-shell.history")
        val reader = ShellLineReader(terminal, { repaint() }, ::underPrompt, ::pullDown)
        reader.history = DefaultHistory()
        reader.setParser(parser)
        reader.completer = completer()
        reader.setVariable(LineReader.HISTORY_FILE, history)
        reader.setVariable(LineReader.SECONDARY_PROMPT_PATTERN, "  ")
        reader.setVariable(LineReader.INDENTATION, 2)
        // A lone ESC waits at most 200 ms for the rest of an escape sequence.
        reader.setVariable(LineReader.AMBIGUOUS_BINDING, 200L)
        // Completion list colours: the accent on the typed prefix, muted
        // descriptions and groups, and no background except on the selection.
        val accent = theme.hex("accent")
        listOf(
            "COMPLETION_STYLE_LIST_BACKGROUND" to "bg:default",
            "COMPLETION_STYLE_BACKGROUND" to "bg:default",
            "COMPLETION_STYLE_LIST_STARTING" to "fg-rgb:$accent",
            "COMPLETION_STYLE_STARTING" to "fg-rgb:$accent",
            "COMPLETION_STYLE_LIST_DESCRIPTION" to "fg:bright-black",
            "COMPLETION_STYLE_DESCRIPTION" to "fg:bright-black",
            "COMPLETION_STYLE_LIST_GROUP" to "fg:bright-black,bold",
            "COMPLETION_STYLE_GROUP" to "fg:bright-black,bold",
            "COMPLETION_STYLE_LIST_SELECTION" to "fg:default,bg-rgb:#27354d",
            "COMPLETION_STYLE_SELECTION" to "fg:default,bg-rgb:#27354d",
        ).forEach { (name, style) -> reader.setVariable(name, style) }
        reader.option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
        // Typing "(" would otherwise be "helped" with an automatic ")".
        reader.option(LineReader.Option.INSERT_BRACKET, false)
        // Each prompt starts on a fresh line even when output left the cursor mid-line.
        reader.option(LineReader.Option.AUTO_FRESH_LINE, true)
        reader.option(LineReader.Option.CASE_INSENSITIVE, true)
        // The slash list is stepped by the arrow widgets below, not by JLine's menu.
        reader.option(LineReader.Option.AUTO_MENU_LIST, false)

        // After typing or erasing, the list selection starts over, and a
        // dismissal only holds while the buffer is unchanged.
        listOf("self-insert", "backward-delete-char").forEach { name ->
            val plain = reader.widgets[name] ?: return@forEach
            reader.widgets[name] = Widget {
                plain.apply().also {
                    slashAt = 0
                    val typed = reader.buffer.toString()
                    // Any edit that changes the buffer brings back a list hidden with Esc.
                    if (slashDismissed != typed) slashDismissed = null
                }
            }
        }
        // Esc hides the slash list until the buffer changes.
        reader.widgets["orknux-close-list"] = Widget {
            if (slashChoices(reader).isNotEmpty()) slashDismissed = reader.buffer.toString()
            true
        }
        reader.widgets["orknux-cycle-mode"] = Widget {
            cycleMode()
            true
        }
        // Enter submits, so a line break needs its own keys: shift+enter where
        // the terminal reports it (kitty's keyboard protocol, xterm's
        // modifyOtherKeys), alt+enter elsewhere.
        reader.widgets["orknux-newline"] = Widget {
            reader.buffer.write("\n")
            true
        }
        reader.widgets["orknux-thinking"] = Widget {
            toggleDetails()
            true
        }

        reader.widgets["orknux-sessions"] = Widget {
            // Set before the interrupt is raised, so the flag is already true by the time the interrupt
            // reaches the reader.
            sessionsAsked = true
            terminal.raise(Terminal.Signal.INT)
            true
        }

        val keys = reader.keyMaps[LineReader.MAIN]!!
        // ESC [ Z is what terminals send for Shift+Tab.
        keys.bind(Reference("orknux-cycle-mode"), "\u001b[Z")
        bindShortcuts(reader)
        // Ctrl+L repaints the screen.
        reader.widgets["orknux-clear-screen"] = Widget {
            repaint()
            true
        }
        keys.bind(Reference("orknux-clear-screen"), KeyMap.ctrl('L'))
        keys.bind(Reference("orknux-close-list"), KeyMap.esc())
        // The shift+enter sequences arrive only where the terminal sends them.
        listOf("\u001b\r", "\u001b\n", "\u001b[13;2u", "\u001b[27;2;13~")
            .forEach { keys.bind(Reference("orknux-newline"), it) }
        // Enter takes the highlighted completion and submits it in one press;
        // with no list behind it, it submits what is typed.
        reader.widgets["orknux-accept"] = Widget {
            // An index past the end of the list replaces nothing, and the typed line is submitted as it
            // stands.
            slashChoices(reader).getOrNull(slashAt)?.let {
                reader.buffer.clear()
                // The trailing whitespace of the completion is dropped, so the submitted line ends with
                // the command itself.
                reader.buffer.write(it.value.trimEnd())
            }
            reader.callWidget(LineReader.ACCEPT_LINE)
            true
        }
        // Ctrl+M is carriage return, the code Enter sends.
        keys.bind(Reference("orknux-accept"), KeyMap.ctrl('M'))

        // Tab fills in the highlighted completion with a space after it instead
        // of submitting; with no list it does what Tab did before.
        val tabBefore = keys.getBound("\t")
        reader.widgets["orknux-tab"] = Widget {
            val word = slashChoices(reader).getOrNull(slashAt)
            if (word != null) {
                reader.buffer.clear()
                reader.buffer.write(word.value.trimEnd() + " ")
                slashAt = 0
            } else when (val fallback = tabBefore) {
                is Reference -> reader.callWidget(fallback.name())
                is Widget -> fallback.apply()
                else -> Unit
            }
            true
        }
        keys.bind(Reference("orknux-tab"), "\t")

        // Down/up step the list while one is on screen; otherwise they do what
        // they always did (history). Both key encodings are covered.
        listOf("\u001b[B" to 1, "\u001bOB" to 1, "\u001b[A" to -1, "\u001bOA" to -1)
            .forEach { (sequence, step) ->
                // Kept directly: re-reading a binding the Widget overwrote would find
                // the Widget again and loop.
                val before = keys.getBound(sequence)
                // Each key encoding gets its own widget, named from the sequence minus its ESC, for
                // example "orknux-arrow-[B".
                val name = "orknux-arrow-${sequence.drop(1)}"
                reader.widgets[name] = Widget {
                    val shown = slashChoices(reader)
                    // The selection wraps at both ends: at 0 with three choices, Up lands on 2.
                    if (shown.isNotEmpty()) slashAt = Math.floorMod(slashAt + step, shown.size)
                    else when (val moved = before) {
                        is Reference -> reader.callWidget(moved.name())
                        is Widget -> moved.apply()
                        else -> Unit
                    }
                    true
                }
                keys.bind(Reference(name), sequence)
            }

        bindPictures(reader)

        return reader
    }

    private fun bindPictures(r: LineReader) {
        val keys = r.keyMaps[LineReader.MAIN] ?: return

        // Ctrl+V and Alt+V both paste from the clipboard.
        r.widgets["orknux-paste"] = Widget {
            pasteClipboard(r)
            true
        }
        keys.bind(Reference("orknux-paste"), KeyMap.ctrl('V'))
        keys.bind(Reference("orknux-paste"), KeyMap.alt('v'))

        // Backspace at the end of a picture chip removes the whole chip and its
        // attachment.
        r.widgets["backward-delete-char"]?.let { deleting ->
            r.widgets["backward-delete-char"] = Widget {
                // Null means no chip ends at the cursor, and Backspace keeps its usual behaviour.
                val at = imageChips.endingAt(r.buffer.toString(), r.buffer.cursor())
                if (at == null) deleting.apply()
                else {
                    val (chip, length) = at
                    r.buffer.backspace(length)
                    // The attachment is removed only if the chip was still known.
                    imageChips.remove(chip)?.let(attachments::remove)
                    footer()
                    true
                }
            }
        }

        // A paste made up only of picture file paths is replaced by those
        // pictures as attachments; any other paste stays as text.
        r.widgets["begin-paste"]?.let { pasting ->
            r.widgets["begin-paste"] = Widget {
                val before = r.buffer.toString()
                val at = r.buffer.cursor()
                val done = pasting.apply()
                val after = r.buffer.toString()
                val inserted = after.length - before.length
                // Only when the paste grew the buffer and left the text before the cursor untouched does
                // the inserted text sit right at the old cursor position.
                if (inserted > 0 && after.startsWith(before.substring(0, at))) {
                    // What the paste put in the buffer is the characters it arrived as.
                    val text = after.substring(at, at + inserted)
                    // Only when every detected path is a picture is the paste taken as pictures.
                    val paths = PastedPaths.detect(text)?.takeIf { names ->
                        names.all { Pictures.typeOf(it) != null }
                    }
                    if (paths != null) {
                        // The cursor goes to the end of the pasted text, so backspacing by its length removes
                        // exactly the paste and nothing typed before it.
                        r.buffer.cursor(at + inserted)
                        r.buffer.backspace(inserted)
                        paths.forEach { pastePicture(r, Path.of(it)) }
                    }
                }
                done
            }
        }
    }

    // The paste key to advertise: Alt+V in Windows Terminal, on Windows and
    // under WSL, Ctrl+V elsewhere.
    private fun pasteKey(): String = when {
        // Windows Terminal sets WT_SESSION in the shells it starts.
        System.getenv("WT_SESSION").isNullOrBlank().not() -> "Alt+V"
        Platform.isWindows() || Clipboards.isWsl() -> "Alt+V"
        else -> "Ctrl+V"
    }

    private fun pasteClipboard(r: LineReader) {
        val board = clipboard.getOrElse {
            say(theme.warning(it.message ?: "No clipboard."))
            return
        }
        val item = try { board.read() } catch (e: Exception) {
            say(theme.warning("The clipboard could not be read through ${board.name}: ${e.message}"))
            return
        }
        when (item) {
            is Clipped.Image -> pasteBytes(r, item.picture)

            // Picture files are read off disk and attached.
            is Clipped.Files -> {
                // Files count as pictures by name alone. Each one is uploaded on its own, so one failure
                // does not stop the rest.
                val (images, other) = item.paths.partition { Pictures.typeOf(it) != null }
                for (path in images) pastePicture(r, Path.of(path))
                // Paths that are not pictures go onto the line as words, quoted when they hold a space.
                if (other.isNotEmpty()) r.buffer.write(other.joinToString(" ") { p -> if (p.contains(' ')) "\"$p\"" else p })
            }

            // Text goes into the line, with Windows line ends turned into plain newlines.
            is Clipped.Text -> r.buffer.write(item.text.replace("\r\n", "\n"))

            Clipped.Empty -> say(theme.muted("The clipboard holds nothing to paste."))
        }
    }

    // ── clipboard, pictures, version ───────────────────────────────────────────────────────

    /**
     * Reads the clipboard now and attaches the picture, or the picture files, it holds. With a [message], that message is sent
     * right away; without one, the attachment waits for the next message.
     */
    private fun pasteToNext(message: String?) {
        // Unlike pasteClipboard, which prints its problems and returns, this path raises them as
        // OrknuxException.
        val board = clipboard.getOrElse { throw OrknuxException(it.message ?: "No clipboard.") }
        when (val item = try { board.read() } catch (e: Exception) {
            throw OrknuxException("The clipboard could not be read through ${board.name}: ${e.message}")
        }) {
            is Clipped.Image -> {
                val picture = item.picture
                val filename = "pasted-image-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.${picture.extension}"
                val attachment = try { api.uploadPicture(conversation.workspace.id, filename, picture.contentType, picture.bytes) } catch (e: OrknuxException) {
                    throw OrknuxException("The picture was not attached: ${e.message}")
                }
                attachments += attachment
                // The size suffix is empty when the picture's dimensions are unknown.
                val size = picture.size?.let { " ${it.first}×${it.second}" }.orEmpty()
                if (message == null) {
                    say(theme.muted("Attached ") + theme.text(attachment.filename) + theme.muted("$size - it goes with your next message."))
                    footer()
                } else {
                    say(theme.muted("Attached ") + theme.text(attachment.filename) + theme.muted(size))
                    turn(message)
                }
            }
            is Clipped.Files -> {
                val paths = item.paths.filter { Pictures.typeOf(it) != null }
                if (paths.isEmpty()) say(theme.muted("The clipboard holds files that are not pictures; /attach <path> attaches any file."))
                else { attach(paths); if (message != null && attachments.isNotEmpty()) turn(message) }
            }
            is Clipped.Text -> say(theme.muted("The clipboard holds text, not a picture. Copy the picture itself (in a browser: right-click › Copy image)."))
            Clipped.Empty -> say(theme.muted("The clipboard holds nothing to paste."))
        }
    }

    /** Prints the version, the server, the clipboard in use (or why there is none) and the terminal. */
    private fun version() {
        say(theme.bold(theme.accent("Orknux Shell")) + theme.text(" ${Version.VERSION}"))
        say(theme.muted("  server     ") + api.client.server)
        say(theme.muted("  clipboard  ") + clipboard.fold({ it.name }, { theme.warning(it.message ?: "none") }))
        say(theme.muted("  terminal   ") + terminal.type + theme.muted(" · ${System.getProperty("os.name")}") + if (Clipboards.isWsl()) theme.muted(" (WSL)") else "")
    }

    // ── sending, attaching ───────────────────────────────────────────────────────────────

    private fun pastePicture(r: LineReader, file: Path) {
        val bytes = try { Files.readAllBytes(file) } catch (e: IOException) {
            say(theme.danger("${file.fileName} could not be read: ${e.message}"))
            return
        }
        // The bytes decide the type first, then the file name, then a generic binary type.
        val type = Pictures.sniff(bytes) ?: Pictures.typeOf(file.fileName.toString()) ?: "application/octet-stream"
        pasteBytes(r, Picture(bytes, type), file.fileName.toString(), file.toString())
    }

    /** Attach a picture and drop its marker at the cursor - the line keeps what the user already typed around it. */
    private fun pasteBytes(r: LineReader, picture: Picture, filename: String? = null, label: String? = null) {
        val name = filename ?: "pasted-image-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.${picture.extension}"
        val attachment = try { api.uploadPicture(conversation.workspace.id, name, picture.contentType, picture.bytes) } catch (e: OrknuxException) {
            say(theme.danger("The picture was not attached: ${e.message}"))
            return
        }
        attachments += attachment
        val marker = imageChips.add(attachment, label ?: attachment.filename, size(attachment.sizeBytes))
        // Pad the marker with spaces from the line itself, so pasting into the middle of a sentence does not weld words to its edges.
        val before = r.buffer.toString()
        val cursor = r.buffer.cursor()
        // A space goes before the marker only when the character left of the cursor is not whitespace,
        // and one always goes after. "see|" becomes "see <marker> ".
        val lead = if (cursor > 0 && !before[cursor - 1].isWhitespace()) " " else ""
        r.buffer.write("$lead$marker ")
        footer()
    }

    /**
     * Put one of the pictures shown in this conversation on the clipboard: the numbered one, or the last one when no number is
     * given. `list` names them all.
     */
    private fun copyImage(argument: String?) {
        if (pictures.isEmpty()) throw OrknuxException("No answer here has shown a picture yet.")
        if (argument == "list") {
            pictures.forEachIndexed { i, p -> say("  ${theme.accent("${i + 1}.")} ${p.label}${theme.muted("  ${p.url}")}") }
            return
        }
        // A number from 1 to the count picks that picture. Any other argument, "0" or a word included,
        // throws. No argument picks the last picture.
        val number = argument?.toIntOrNull()?.takeIf { it in 1..pictures.size }
            ?: argument?.let {
                throw OrknuxException("There is no picture $argument: there are ${pictures.size}. /copy-image list names them.")
            } ?: pictures.size
        val chosen = pictures[number - 1]
        // The clipboard is looked up before the picture is downloaded.
        val board = clipboard.getOrThrow()
        val picture = api.picture(chosen.url)
        board.write(picture)
        val size = picture.size?.let { " ${it.first}×${it.second}" }.orEmpty()
        say(theme.success("✓ ") + theme.muted("Picture $number (") + theme.text(chosen.label) + theme.muted("$size ${picture.extension}) is on the clipboard, through ${board.name}."))
    }

    /** Number this answer's new pictures, so /copy-image can put one on the clipboard by its number. */
    private fun notePictures(renderer: TurnRenderer) {
        // Pictures are matched by URL, so one shown again keeps its first number.
        val fresh = renderer.pictures.filter { held -> pictures.none { it.url == held.url } }
        if (fresh.isEmpty()) return
        pictures += fresh
        // With 3 pictures held and 2 fresh, the list grows to 5 and these are "pictures 4-5".
        val first = pictures.size - fresh.size + 1
        val numbers = if (fresh.size == 1) "picture $first" else "pictures $first-${pictures.size}"
        say(theme.muted("$numbers · /copy-image${if (fresh.size == 1 && first == pictures.size) "" else " <n>"} copies ${if (fresh.size == 1) "it" else "one"} to the clipboard"))
    }

    /**
     * The slash commands the line could become, while the cursor is at the end of the buffer and the list has not been
     * closed on this very line.
     */
    private fun slashChoices(r: LineReader): List<Completion> {
        val line = r.buffer.toString()
        // A list closed on a line stays closed until the buffer changes. Moving the cursor off the end
        // hides it too.
        return if (r.buffer.cursor() != line.length || line == slashDismissed) emptyList() else slashChoices(line)
    }

    private fun slashChoices(typed: String): List<Completion> {
        // Only a lone slash word such as "/co" lists commands. A space or a second slash closes the
        // list.
        if (!typed.matches(Regex("/[^\\s/]*"))) return emptyList()
        listingTyped = typed
        // The finally block clears listingTyped even when completing throws, so it is set only during
        // this call.
        try { return completions.complete(typed) } finally { listingTyped = null }
    }

    private fun slashRows(): List<String> {
        // The slash rows can be asked for before the reader is assigned; until then there is no list.
        if (!::reader.isInitialized) return emptyList()
        val shown = slashChoices(reader).ifEmpty { return emptyList() }
        // The list can shrink as the user types, so the remembered row is pulled back inside it. An
        // empty list returned earlier, so lastIndex is at least 0.
        slashAt = slashAt.coerceIn(0, shown.lastIndex)
        return slashRows(shown, slashAt, "Enter runs")
    }

    /**
     * The slash list as rows: at most eight of them around the highlighted one, then a line of keys in which [enter] says what
     * Enter does.
     */
    private fun slashRows(shown: List<Completion>, slashAt: Int, enter: String): List<String> {
        val window = 8
        // Keeps the highlighted row about four rows down the window, clamped to the ends. With 20
        // choices and row 10 highlighted, top is 6 and rows 6 to 13 show; with row 19, top clamps to
        // 12.
        val top = (slashAt - 4).coerceIn(0, maxOf(shown.size - window, 0))
        val page = shown.subList(top, minOf(shown.size, top + window))
        // The page must not be empty, since maxOf throws on an empty list, so callers pass a non-empty
        // list. The two extra columns part the command from its description.
        val width = page.maxOf { it.value.trimEnd().length } + 2
        val rows = page.mapIndexed { i, c ->
            val mark = if (top + i == slashAt) theme.accent("› ") + theme.bold(theme.accent(c.value.trimEnd().padEnd(width))) else "  " + theme.text(c.value.trimEnd().padEnd(width))
            mark + theme.muted(c.description.orEmpty())
        }
        return rows + listOfNotNull(
            if (shown.size > window) theme.muted("  ${slashAt + 1} of ${shown.size} · ↑↓ · Tab completes · $enter · Esc closes")
            else theme.muted("  ↑↓ · Tab completes · $enter · Esc closes"),
        )
    }

    private fun completer(): Completer = Completer { _, line, candidates ->
        for (c in completions.complete(line.line().substring(0, line.cursor())))
            // Completion sees only the text up to the cursor. The last flag tells JLine whether
            // accepting the candidate ends the word.
            candidates += Candidate(c.value, c.value, null, c.description, null, null, c.complete)
    }

    internal fun files(prefix: String): List<String> {
        val home = System.getProperty("user.home")
        val expanded = if (prefix.startsWith("~")) home + prefix.substring(1) else prefix
        val sep = expanded.lastIndexOfAny(charArrayOf('/', '\\'))
        val dirPart = if (sep >= 0) expanded.substring(0, sep + 1) else ""
        // Relative parts resolve against start, and an absolute dirPart replaces it.
        val dir = if (dirPart.isEmpty()) start else start.resolve(dirPart)
        // Rebuilds the typed directory part by cutting the file-name part off the prefix as typed,
        // so a "~" stays in the suggestion. For prefix "~/src/ma" with home "/home/u", expanded is
        // "/home/u/src/ma", sep is 11, the name part is 2 chars, and shownDir is "~/src/".
        val shownDir = if (sep >= 0) prefix.substring(0, prefix.length - (expanded.length - sep - 1)) else ""
        // A missing, unreadable or non-directory path yields no suggestions instead of an error.
        return runCatching {
            Files.list(dir).use {
                // Directories get a trailing "/" so completion can go on into them.
                it.map { p -> val n = p.fileName.toString(); shownDir + n + if (Files.isDirectory(p)) "/" else "" }.toList()
            }
        }.getOrDefault(emptyList())
    }

    internal fun branches(): List<String> =
        runCatching {
            Review.git(start, "for-each-ref", "--format=%(refname:short)", "refs/heads").out
                .lines().filter { it.isNotBlank() }
        }.getOrDefault(emptyList())

    /**
     * Without a chat, or when the call fails, the fixed effort list is offered.
     */
    internal fun efforts(): List<String> = conversation.chat?.let { runCatching { api.efforts(it.id) }.getOrNull() }
        ?: listOf("minimal", "low", "medium", "high")

    /**
     * ifEmpty means an empty or failed fetch is not cached, so the next call asks again.
     */
    internal fun workspacesCached(): List<Workspace> =
        workspaces.ifEmpty { runCatching { api.workspaces() }.getOrDefault(emptyList()).also { workspaces = it } }

    internal fun modelsCached(): List<Model> = models ?: goals.models(conversation.workspace.id).also { models = it }

    /**
     * A failed call is cached as an empty list and is not asked again.
     */
    internal fun skillsCached(): List<Skill> = skills ?: runCatching { api.skills(conversation.workspace.id, conversation.agent) }
        .getOrDefault(emptyList()).also { skills = it }

    // Rebinds the shortcut keys: the keys bound before get their default binding back (or none),
    // then the current keys point at the thinking and sessions widgets.
    private fun bindShortcuts(r: LineReader) {
        val map = r.keyMaps["main"] ?: return
        // Snapshot taken only once, because later calls have already overwritten keys in the map
        // and would otherwise record shortcut bindings as defaults.
        if (defaultMain == null) defaultMain = HashMap(map.boundKeys) // snapshot the defaults only once
        // The old keys are restored before the new ones are bound, so a key that no longer holds a
        // shortcut gets its default action back.
        for (code in bound.values) {
            val old = code.toChar().toString()
            val default = defaultMain?.get(old)
            if (default != null) map.bind(default, old) else map.unbind(old)
        }
        val now = mapOf("details" to keyOf("details"), "sessions" to keyOf("sessions"))
        // The key code becomes a one-character key sequence.
        map.bind(org.jline.reader.Reference("orknux-thinking"), now.getValue("details").toChar().toString())
        map.bind(org.jline.reader.Reference("orknux-sessions"), now.getValue("sessions").toChar().toString())
        bound = now
    }

    private fun loop() {
        while (true) {
            drainApprovals()
            countSessions()
            footer()
            // Start every reading at the foot.
            alignToFoot()
            // While a working sub-agent is in view, follow it instead of reading a line.
            if (viewing != "" && viewed?.working == true) {
                followAtPrompt()
                continue
            }
            val raw = try {
                phase = Phase.READING
                if (approvals.isNotEmpty()) continue // one arrived in the gap between drain and readLine
                // The prefill carries a line typed earlier into this prompt.
                val line = prefill
                prefill = null
                reader.readLine(framedPrompt(), null, null as MaskingCallback?, line)
            } catch (ui: UserInterruptException) {
                if (wakeForApproval) {
                    // An approval interrupted the prompt to be shown: keep what was typed for the next prompt.
                    wakeForApproval = false
                    // takeIf leaves prefill null rather than an empty string when nothing was
                    // typed.
                    prefill = ui.partialLine?.takeIf { it.isNotEmpty() }
                    continue
                }
                // The sessions key interrupted the prompt: keep what was typed, clear the bar and open the sessions list.
                if (sessionsAsked) {
                    sessionsAsked = false
                    phase = Phase.OTHER
                    prefill = ui.partialLine?.takeIf { it.isNotEmpty() }
                    if (region.ansi) {
                        terminal.writer().print("\u001B[1A\u001B[2K")
                        terminal.writer().flush()
                    }
                    sessionsByKey()
                    continue
                }
                // Ctrl+C: clear the two rows above the cursor and pull the view down over them.
                if (region.ansi) {
                    Trace.log("ctrl-c cursorRow=${cursorRow()} height=${terminal.height}")
                    // Each pair moves up one row and erases it, so two pairs clear the two rows
                    // above the cursor.
                    terminal.writer().print("\u001B[1A\u001B[2K".repeat(2))
                    pullDown(2)
                }
                // Only an empty line gets the hint on how to leave.
                if (ui.partialLine.isNullOrEmpty()) say(theme.muted("(Ctrl+D or /quit to leave)"))
                continue
            } catch (eof: EndOfFileException) {
                break
            } finally {
                // Runs on every way out of the try, including the continue and break inside it, so
                // phase never stays READING after the read ends.
                phase = Phase.OTHER
            }

            // Pictures whose chips were deleted from the line are no longer attached.
            val taken = imageChips.take(raw)
            for (sent in taken.dropped) attachments.remove(sent)
            if (taken.dropped.isNotEmpty()) footer()
            // A backslash before a newline only continued the line; it is dropped here.
            val line = taken.text.replace("\\\n", "\n").trim()

            // A message typed while a sub-agent is in view is meant for that agent, not for the main one.
            if (line.isNotEmpty() && viewing != "" && SlashCommands.parse(line) == null) {
                val target = viewed
                // No agent in view or a failed post both count as not sent.
                val sent = target?.let { runCatching { api.postDuringSession(it.sessionId, line) }.getOrDefault(false) } ?: false
                if (sent) {
                    for (l in userLines(line)) say(l)
                    say(theme.muted("  sent now - ${target!!.agent} reads it at its next step"))
                    say("")
                } else {
                    // The agent in view has finished: nothing there would read the message, and it is
                    // not sent to the main agent either.
                    if (region.ansi) { terminal.writer().print("\u001B[1A\u001B[2K"); pullDown(1) } // clear the echoed line
                    val it = target?.agent ?: "this agent"
                    val (key, main) = keyName("sessions") to (conversation.agent?.name ?: "the main agent")
                    say(theme.warning("Not sent: ") + theme.muted("$it has finished, so nothing there would read it. $key, Enter goes back to this chat to write to $main."))
                }
                continue
            }

            // With pictures the raw text is shown so their chips appear in the echo. Otherwise the
            // cleaned line is shown.
            if (line.isNotEmpty()) showSent(raw, if (taken.pictures.isEmpty()) line else raw.trim())
            if (line.isNotEmpty()) lastBlank = false
            // Pictures without words still make a turn.
            if (line.isEmpty() && taken.pictures.isNotEmpty()) {
                showSent(raw, raw.trim())
                lastBlank = false
                try {
                    turn("")
                } catch (e: OrknuxException) {
                    say(theme.danger(e.message ?: "Refused."))
                    say("")
                }
                continue
            }
            // An empty line sends nothing: clear the two echoed rows.
            if (line.isEmpty()) {
                if (region.ansi) {
                    terminal.writer().print("\u001B[1A\u001B[2K".repeat(2))
                    pullDown(2)
                }
                continue
            }
            try {
                val alive = said(line)
                // A false from said ends the session like Ctrl+D.
                if (!alive) break
                // Messages typed while the turn ran go out now, in order.
                while (queued.isNotEmpty()) {
                    // Taking from the head keeps the typed order, and anything queued during this
                    // send is picked up by the same while.
                    val next = queued.removeAt(0)
                    if (viewing != "") showMain() // echo in the conversation being spoken to, not the one being read
                    for (l in userLines(next)) say(l)
                    lastBlank = false
                    // Returning here ends the loop and leaves any later queued messages unsent.
                    if (!said(next)) return
                }
                // What was typed ahead during the turn fills the next prompt.
                if (ahead.isNotEmpty()) {
                    prefill = ahead.toString()
                    ahead.setLength(0)
                }
            } catch (e: OrknuxException) {
                say(theme.danger(e.message ?: "Refused."))
                say("")
            } catch (e: IllegalArgumentException) {
                say(theme.danger(e.message ?: "That cannot be done."))
                say("")
            } catch (e: RuntimeException) {
                say(theme.danger("✗ ${e.message ?: e.javaClass.simpleName}"))
                say("")
            }
        }
    }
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
                override fun line(text: String) = say(text, owner = "")
                override fun lines(folded: List<String>, full: List<String>) = sayEither(folded, full)
                override fun phase(key: String, text: String) = region.phase(key, text)

                override fun thinking(text: String?) {
                    // The start time is set only when thinking begins after none, so the elapsed
                    // time runs from the first thinking text and not from each update.
                    if (text != null && liveThinking == null) thinkingSince = System.currentTimeMillis()
                    liveThinking = text
                    region.thinkingHint = detailsHint()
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
        region.thinkingHint = detailsHint()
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
    private fun voice(argument: String?) {
        val headphones =
            when (argument?.lowercase()) {
                // With no argument, speakers are assumed and the microphone is ignored while an
                // answer is read. Any unknown word is rejected.
                null -> false
                "headphones", "headset" -> true
                else -> throw OrknuxException("/voice, or /voice headphones where the microphone cannot hear the speakers.")
            }
        val workspace = conversation.workspace
        val voice = api.voiceSettings(workspace.id)
        // This is checked before the microphone is opened, so a workspace without transcription
        // never holds the device.
        if (voice.transcriptionModelId == null) {
            say(
                theme.warning("This workspace has no transcription model, so voice mode has nothing to hear you with.") +
                    theme.muted(" An administrator of ${workspace.name} chooses one in the workspace's settings, as for the microphone in the browser."),
            )
            return
        }
        val microphone =
            Sound.microphone().getOrElse { cause ->
                say(theme.danger("No microphone: ${cause.message}.") + theme.muted(" Voice mode needs one this program can open - connected, allowed, and not held by another program."))
                return
            }
        val speaker =
            if (voice.speechModelId == null) {
                say(theme.warning("This workspace has no speech model: ") + theme.muted("answers are shown here and not read aloud. An administrator chooses one in the workspace's settings."))
                // With no speaker, no Reading is made, and the turn's events are ignored.
                null
            } else {
                val reason = Sound.speakers()
                if (reason != null) {
                    say(theme.warning("No audio output ($reason): ") + theme.muted("answers are shown here and not read aloud."))
                    null
                } else {
                    Speaker()
                }
            }

        val listener =
            Listener(
                read = { microphone.read() },
                settings = { voice },
                headphones = headphones,
                speaking = { spoken?.audible == true },
                thinking = { phase == Phase.TURN && spoken?.audible != true },
                onUtterance = { utterance -> transcribe(workspace.id, utterance) },
                onBargeIn = {
                    spoken?.stop()
                    // Cutting the speaking short and cutting the answer short are one gesture.
                    if (active != null) interruptTurn()
                },
                flush = { microphone.flush() },
            )
        // Anything heard before voice mode began is dropped, so it cannot become the first turn.
        heardQueue.clear()
        val ears =
            Thread.ofPlatform().daemon().name("orknux-voice-listen").start {
                // Anything escaping run() is said where the person can see it.
                runCatching { listener.run() }
                    .onFailure { cause -> say(theme.danger("The microphone stopped: ${cause.message ?: cause.javaClass.simpleName}")) }
            }
        say(theme.bold(theme.accent("Voice mode")) + theme.muted(" · speak, and it answers when you stop${if (headphones) " · talk over the answer to stop it" else ""}"))
        say(theme.muted("Space: done speaking, or cut the answer short · M: mute · Esc: stop the answer, or leave voice mode"))
        if (!headphones && speaker != null) say(theme.muted("With speakers the microphone does not listen while the answer is read; /voice headphones listens throughout."))
        say("")
        try {
            while (true) {
                val heard = listen(listener) ?: break
                say("")
                userLines(heard).forEach(::say)
                say(theme.muted("  spoken"))
                lastBlank = false
                val words = StringBuilder()
                val now =
                    speaker?.let {
                        Reading(
                            chunking = voice.speechChunking,
                            speak = { part -> api.speak(workspace.id, part) },
                            fetch = { url -> api.sound(url) },
                            play = { pcm -> it.play(pcm) },
                            stopPlaying = { it.stop() },
                            onFailure = { why -> say(theme.warning("Not read aloud: ") + theme.muted(why)) },
                        )
                    }
                // The listener's speaking and answering checks and its barge-in handler read this
                // field, so it is set before the turn starts.
                spoken = now
                // Speech heard while the answer arrives is held for the next turn.
                val more =
                    Thread.ofVirtual().start {
                        try {
                            while (true) {
                                queued.add(heardQueue.take())
                            }
                        } catch (e: InterruptedException) {
                            // Interrupted once the turn is over.
                        }
                    }
                try {
                    turn(heard, voice = true) { event ->
                        if (now == null) return@turn
                        when (event) {
                            is ChatEvent.Chunk -> {
                                // Each push carries the whole answer so far, not just the new
                                // chunk.
                                words.append(event.text)
                                now.push(words.toString(), done = false)
                            }
                            is ChatEvent.Said -> now.say(event.text)
                            is ChatEvent.Play -> now.sound(event.url)
                            is ChatEvent.Answered -> now.push(words.toString(), done = true)
                            else -> {}
                        }
                    }
                } finally {
                    // take() throws InterruptedException, which ends the thread. The join is
                    // bounded so a slow exit cannot stall the loop.
                    more.interrupt()
                    more.join(500)
                }
                // This is pushed as done again for turns that ended without an Answered event,
                // such as interrupted or failed ones.
                now?.push(words.toString(), done = true)
                // A reading already stopped (for instance by barge-in) goes straight back to
                // listening.
                if (now != null && !now.stopped) listenWhileSpeaking(now, listener)
                spoken = null
                if (queued.isNotEmpty()) {
                    // Everything said during the turn becomes one input, joined with spaces.
                    // listen() picks it up on its first poll.
                    heardQueue.put(queued.joinToString(" "))
                    queued.clear()
                }
            }
        } finally {
            spoken?.stop()
            spoken = null
            // The microphone is closed before waiting on the listening thread, which reads from
            // it. The wait is capped at one second.
            microphone.close()
            ears.join(1_000)
            speaker?.close()
            queued.clear()
            heardQueue.clear()
            say(theme.muted("Voice mode is off."))
        }
    }

    /** Transcribes one utterance in the background and queues the words heard. */
    private fun transcribe(
        workspaceId: String,
        wav: ByteArray,
    ) {
        // The count rises before the thread starts, so the status shows "Transcribing" at once.
        // The finally lowers it even when transcription fails.
        transcribing.incrementAndGet()
        Thread
            .ofVirtual()
            .name("orknux-voice-transcribe")
            .start {
                try {
                    val heard = api.transcribe(workspaceId, wav).trim()
                    // An empty transcription is not queued and starts no turn.
                    if (heard.isNotEmpty()) heardQueue.put(heard)
                } catch (failure: OrknuxException) {
                    say(theme.warning("Not heard: ") + theme.muted(failure.message ?: "that could not be transcribed."))
                } finally {
                    transcribing.decrementAndGet()
                }
            }
    }

    private fun listen(listener: Listener): String? {
        // Words already heard (such as speech held over from the last turn) start the next turn at
        // once, without showing the listening display.
        heardQueue.poll()?.let { return it }
        var heard: String? = null
        var left = false
        voiceKeys(
            status = {
                val meter = meter(listener.detector.level)
                when {
                    transcribing.get() > 0 -> "Transcribing what you said"
                    listener.muted -> theme.warning("Muted") + theme.muted(" · M to speak again")
                    else -> "Listening $meter"
                }
            },
            help = "Space: done speaking · M: mute · Esc: leave voice mode",
            until = {
                heardQueue.poll()?.let {
                    heard = it
                    true
                } ?: false
            },
        ) { key ->
            when (key) {
                32 -> {
                    // Space closes the speaker's turn; it is not a cancel key.
                    listener.finishNow()
                    false
                }
                // Escape, Ctrl-C, Ctrl-D and q all leave voice mode.
                27, 3, 4, 113 -> {
                    left = true
                    true
                }
                77, 109 -> {
                    listener.muted = !listener.muted
                    false
                }
                else -> false
            }
        }
        // Leaving wins over anything heard in the same pass.
        return if (left) null else heard
    }

    /** Shows the reading of the answer until it finishes or a key stops it. */
    private fun listenWhileSpeaking(
        reading: Reading,
        listener: Listener,
    ) {
        voiceKeys(
            status = { if (reading.audible) "Speaking" else "Preparing speech" },
            help = "Space or Esc: stop reading and listen" + if (listener.muted) " · muted" else "",
            until = { reading.finished.isDone },
        ) { key ->
            when (key) {
                // Enter stops the reading as Escape and Space do.
                3, 27, 32, 13 -> {
                    reading.stop()
                    true
                }
                77, 109 -> {
                    listener.muted = !listener.muted
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Shows [status] and [help] at the bottom of the screen and hands each key to [key] until
     * [until] holds or [key] returns true.
     */
    private fun voiceKeys(
        status: () -> String,
        help: String,
        until: () -> Boolean,
        key: (Int) -> Boolean,
    ) {
        // With ISIG off, Ctrl-C arrives as a key instead of a signal.
        val saved = terminal.enterRawMode()
        // ISIG is cleared on top of raw mode. The attributes saved beforehand are restored in the
        // finally, including on an early return from key.
        val control = terminal.attributes
        control.setLocalFlag(Attributes.LocalFlag.ISIG, false)
        terminal.attributes = control
        region.thinkingHint = null
        region.phase("voice", status())
        region.start(below = {
            listOf("", theme.muted(help)) + if (this.status != null) emptyList<String>() else listOf(rule(), " " + statusText(), "", " " + shortcuts())
        })
        val input = terminal.reader()
        try {
            var ticks = 0
            while (!until()) {
                // The read waits at most 50 ms, so until() is checked about every 50 ms and the
                // display is redrawn about every 100 ms. A negative value means nothing arrived.
                val value = input.read(50)
                if (value >= 0) {
                    // An escape followed at once by more bytes is a key sequence, not Escape.
                    if (value == 27 && input.peek(30) != -2) {
                        drainSequence(input)
                        continue
                    }
                    if (key(value)) return
                }
                // The display is redrawn on every second pass.
                if (++ticks % 2 == 0) {
                    region.phase("voice", status())
                    region.tick()
                }
            }
        } finally {
            region.stop()
            terminal.attributes = saved
        }
    }

    /** The input level as a bar of eight cells. */
    private fun meter(level: Double): String {
        // The level is scaled to eight cells and clamped. For example, 0.4 gives 3 lit and 5 dim,
        // and anything at or above 1.0 lights all 8.
        val lit = (level * 8).toInt().coerceIn(0, 8)
        return theme.accent("▮".repeat(lit)) + theme.muted("▯".repeat(8 - lit))
    }

    /**
     * Asks each open question of the conversation's session and follows the wake its answers
     * cause, until none is left or one is left open.
     */
    private fun answerQuestions(
        into: Conversation,
        announce: Boolean = false,
    ) {
        // Following the wake can raise new questions, so the session is asked again until none
        // remain.
        while (true) {
            val pending = into.llmSessionId?.let { api.openQuestions(it) }.orEmpty()
            if (pending.isEmpty()) {
                if (announce) say(theme.muted("Nothing is waiting for an answer."))
                break
            }
            var answered = false
            for (question in pending) {
                // A question left open ends everything here, and the wake is not followed.
                if (!ask(question)) {
                    say(theme.muted("Left open; /answer comes back to it."))
                    say("")
                    return
                }
                answered = true
            }
            if (!answered) break
            // Without a chat there is no wake to follow.
            val chat = into.chat?.id ?: break
            followWake(chat, into)
        }
    }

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
            options = picked.filter { it < others }.map { q.options[it].id },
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
                sink = { text ->
                    terminal.writer().print(text)
                    terminal.writer().flush()
                },
                key = { timeout ->
                    val t = if (timeout < 0) 0L else timeout
                    terminal.reader().read(t)
                },
                theme = theme,
                rows = { terminal.height.takeIf { it > 0 } ?: 24 },
                width = ::width,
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
                    say(text, owner = "")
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
                    region.thinkingHint = detailsHint()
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
        region.thinkingHint = detailsHint()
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
                val below = rows - barRows() - row
                if (below > 0) pullDown(below)
            }
        }
    }

    // The row the cursor is on, asked of the terminal, or null when there is no answer
    // within the wait.
    private fun cursorRow(): Int? {
        // Raw mode keeps the terminal's reply from being echoed or held until a newline. The saved
        // attributes are put back in the finally block whatever happens.
        val saved = terminal.enterRawMode()
        return try {
            // This is the ANSI cursor position request. The terminal answers with ESC [ row ;
            // column R.
            terminal.writer().print("\u001B[6n")
            terminal.writer().flush()
            val input = terminal.reader()
            val answer = StringBuilder()
            // The whole wait is capped at 800 ms. Each read gives up after 25 ms, and a negative
            // result just means nothing has arrived yet.
            val until = System.currentTimeMillis() + 800
            while (System.currentTimeMillis() < until) {
                val c = input.read(25)
                if (c < 0) continue
                answer.append(c.toChar())
                // 'R' ends the reply, so nothing after it is consumed.
                if (c == 'R'.code) break
            }
            // Group 1 is the row. For the reply ESC[12;1R this yields 12, and a partial or garbled
            // reply yields null.
            Regex("""\u001B\[(\d+);(\d+)R""").find(answer)?.groupValues?.get(1)?.toIntOrNull()
        } catch (e: Exception) {
            // Any failure counts as no answer.
            null
        } finally {
            terminal.setAttributes(saved)
        }
    }

    // After a picker closes, scrolls back the rows it pushed up: worked out from where it
    // started when that is known, otherwise its last height less one.
    private fun giveBack(picker: Picker, startRow: Int?) {
        val height = terminal.height.takeIf { it > 0 }
        val pushed = if (startRow != null && height != null)
            // Only the rows above the status bar count, since the picker cannot scroll into it.
            Picker.scrolledBy(startRow, picker.lastHeight, height - barRows())
        else picker.lastHeight - 1
        pullDown(pushed)
    }

    // The row a list starts on, when the region draws with ANSI codes; null otherwise.
    private fun listStart(): Int? = if (region.ansi) cursorRow() else null

    private fun pullDown(rows: Int) {
        // Zero or negative counts do nothing, and so does a region that does not draw with ANSI
        // codes.
        if (rows <= 0 || !region.ansi) return
        // CSI n T scrolls the screen content down n rows, and CSI n B moves the cursor down with
        // it. For 3 rows this sends ESC[3T then ESC[3B.
        terminal.writer().print("\u001B[${rows}T\u001B[${rows}B")
        terminal.writer().flush()
    }

    // The rows drawn under the live region: the queued messages, the line being typed with
    // its completions, and then either the rule alone (when a status bar is shown) or the
    // rule with the status text and shortcuts.
    private fun below(): List<String> {
        val typing = mutableListOf<String>()
        val following = viewing != ""
        queued.forEachIndexed { index, text ->
            val label = if (following) {
                val name = conversation.agent?.name ?: "main"
                "  queued for $name (main) · "
            } else "  queued · "
            typing += theme.muted(label) +
                theme.text(text) +
                // While following a subagent, sending the queue now is not offered.
                (if (!following && index == queued.lastIndex && ahead.isEmpty())
                    theme.muted(" · ${keyName("send-now")} sends now") else "")
        }
        // A blank row separates the queued messages from the line being typed.
        if (queued.isNotEmpty() && region.active) typing += ""
        if (region.active) {
            // The line being typed, with a hint while it is empty.
            typing += prompt() + ahead + caret() +
                (if (ahead.isEmpty()) theme.muted(typingHint()) else "")
        }
        // Slash-command completions for what is typed, with what Enter will do.
        if (region.active && aheadChoices.isNotEmpty()) {
            // The choices can shrink while the highlight stays put, so the index is clamped before
            // use.
            val at = aheadAt.coerceIn(0, aheadChoices.lastIndex)
            val runs = SlashCommands.parse(aheadChoices[at].value.trim())?.name in WHILE_WORKING
            typing += slashRows(aheadChoices, at,
                if (runs) "Enter runs now" else "Enter queues it for after this turn")
        }
        if (status != null) return listOf("", rule()) + typing
        return listOf("") + typing + listOf(rule(), " ${statusText()}", "", " ${shortcuts()}")
    }

    private fun typingHint(): String {
        val followed = viewed?.takeIf { viewing != "" }
        if (followed != null) {
            return if (followed.working)
                "type to send a message to ${followed.agent} now - Enter or ${keyName("send-now")}; it reads it at its next step"
            else
                "${followed.agent} has finished; ${keyName("sessions")}, Enter goes back to this chat to write to ${conversation.agent?.name ?: "the main agent"}"
        }
        return "type to queue a message for when this turn ends" +
            (if (queued.isEmpty()) " · ${keyName("send-now")} sends it now" else "")
    }

    // Stops the speech, if any, then the running turn, and says what the turn reported.
    private fun interruptTurn() {
        spoken?.stop()
        // With no turn running this returns after stopping the speech, and nothing is printed.
        val said = active?.interrupt() ?: return
        region.halt("Interrupted")
        say("")
        say(theme.warning(said))
        say("")
    }

    // A message addressed to one agent: it goes to that agent's own side chat, kept per
    // agent, and does not touch the chat it was sent from.
    private fun side(agent: Agent, message: String) {
        // Keyed by agent id, the side chat is created once with the main chat's workspace and
        // mode. Later messages to the same agent continue it.
        val chat = sideChats.getOrPut(agent.id) {
            Conversation(api, conversation.workspace, agent, conversation.mode)
        }
        say(theme.bold(theme.accent("@${agent.name}")))
        turn(message, chat)
    }

    // Reads keys while a turn runs, until the phase changes, the thread is interrupted, or
    // the followed subagent is no longer working. Esc waits briefly for a following byte so
    // that arrow keys are not read as a bare Esc.
    private fun keysDuringTurn() {
        val input = terminal.reader()
        try {
            // While following a subagent, stop once it is no longer working.
            while (phase == Phase.TURN && !Thread.currentThread().isInterrupted &&
                (!promptFollow || viewing != "" && viewed?.working == true)) {
                // Approvals raised while the reply was flowing are asked now, one at a time.
                val pending = approvals.poll()
                // Continuing returns to the poll, so every waiting approval is asked before the
                // next key is read.
                if (pending != null) { ask(pending); continue }
                // Short timeout so the approval queue is checked between keys.
                val raw = input.read(50)
                // The value -2 means no key arrived within the wait, and it is not logged.
                if (raw != -2) Trace.log("key $raw")
                // Bound keys map to their actions; any other key stays as read.
                val c = when (raw) {
                    // Bound keys are checked before the fixed codes below, so a binding wins over
                    // a key's built-in meaning. The negative values cannot collide with any
                    // character code.
                    keyOf("details") -> -100
                    keyOf("sessions") -> -101
                    keyOf("send-now") -> -102
                    else -> raw
                }
                when (c) {
                    -100 -> { toggleDetails(); continue }
                    // The session list, shown with the live region paused.
                    -101 -> { region.pause(); try { sessionsByKey() } finally { region.resume() }; continue }
                    -102 -> { sendNow(); continue }
                    // 3 is Ctrl-C.
                    3 -> if (promptFollow) showMain() else interruptTurn()
                    // 27 is Esc. A 30 ms peek separates a bare Esc from the start of an escape
                    // sequence.
                    27 -> if (input.peek(30) == -2) {
                        // Nothing right behind it: a bare Esc, not the start of a
                        // sequence. It closes the completions if shown; otherwise it
                        // returns to the main chat or interrupts.
                        if (aheadChoices.isNotEmpty()) { aheadDismissed = ahead.toString(); aheadTyped() } else if (promptFollow) showMain() else interruptTurn()
                    } else when (sequence(input)) {
                        // Arrows move the completion highlight.
                        "OA", "[A" -> if (aheadChoices.isNotEmpty()) { aheadAt = (aheadAt - 1).coerceAtLeast(0); region.redraw() }
                        "OB", "[B" -> if (aheadChoices.isNotEmpty()) { aheadAt = (aheadAt + 1).coerceAtMost(aheadChoices.lastIndex); region.redraw() }
                    }
                    // Tab puts the highlighted completion in the line, followed by a space.
                    9 -> aheadChoices.getOrNull(aheadAt)?.let {
                        // Trailing spaces are trimmed first, so exactly one space follows the
                        // completion.
                        ahead.setLength(0); ahead.append(it.value.trimEnd()).append(' ')
                        aheadTyped()
                    }
                    // Enter: while following a subagent, a plain message is sent to it now;
                    // a command that may run during a turn runs now; anything else is
                    // queued for after the turn.
                    10, 13 -> {
                        aheadChoices.getOrNull(aheadAt)?.let {
                            // The highlighted completion replaces the line.
                            ahead.setLength(0); ahead.append(it.value.trimEnd())
                        }
                        val typed = ahead.toString().trim()
                        // While following, a plain message goes straight to the subagent. Slash
                        // commands still take the paths below.
                        if (typed.isNotEmpty() && viewing != "" && SlashCommands.parse(typed) == null) {
                            sendNow()
                        } else {
                        val slash = SlashCommands.parse(typed)?.takeIf { it.name in WHILE_WORKING }
                        if (slash != null) {
                            ahead.setLength(0); aheadTyped()
                            runWhileWorking(typed, slash)
                        } else {
                            // An empty Enter queues nothing but still clears the line.
                            if (typed.isNotEmpty()) queued += typed
                            ahead.setLength(0)
                            aheadTyped()
                        }
                        }
                    }
                    // On an empty line this only refreshes.
                    127, 8 -> { if (ahead.isNotEmpty()) ahead.setLength(ahead.length - 1); aheadTyped() }
                    // 21 is Ctrl-U, which clears the line.
                    21 -> { ahead.setLength(0); aheadTyped() }
                    else -> if (c >= 32) { ahead.append(c.toChar()); aheadTyped() }
                }
            }
        } catch (e: InterruptedIOException) {
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
            // Interrupts end the loop silently. Any other failure also ends it, but is logged.
            Trace.log("key read failed: $e")
        }
    }

    // Runs a command typed during a turn, with the live region paused: echoes the typed
    // line, runs it, and reports a refusal.
    private fun runWhileWorking(typed: String, slash: Slash) {
        // The live region is paused so the command's output does not mix with it. The finally
        // block resumes it even when the command throws something other than a refusal.
        region.pause()
        try {
            say("")
            for (line in userLines(typed)) say(line)
            say("")
            try {
                command(slash)
            } catch (refused: OrknuxException) {
                // Nothing was done, and the reason is what the user should read.
                say(theme.warning(refused.message ?: "Could not do that."))
            }
            say("")
        } finally {
            region.resume()
        }
    }

    // Sends the typed line now, or the queue when nothing is typed: to the followed
    // subagent's session while following one, otherwise into the running turn's chat.
    private fun sendNow() {
        val typed = ahead.toString().trim()
        val followed = viewed
        // When following with nothing typed, nothing is sent, because the queue belongs to the
        // main chat, not the subagent.
        if (typed.isEmpty() && viewing != "") return
        if (typed.isNotEmpty() && viewing != "" && followed != null) {
            // False when the subagent has already finished.
            val left = try {
                api.postDuringSession(followed.sessionId, typed)
            } catch (refused: OrknuxException) {
                // Nothing reached the agent, and the text is still in the editor to be
                // corrected or sent again.
                say(theme.warning("Not sent: ") + theme.muted(refused.message ?: "the server refused it."))
                return
            }
            if (!left) {
                say(theme.warning("Not sent: ") + theme.muted(
                    "${followed.agent} has finished, so nothing there would read it. " +
                        "${keyName("sessions")}, Enter goes back to this chat."))
                return
            }
            // The line is cleared only once the message has been accepted.
            ahead.setLength(0); aheadTyped()
            say("")
            for (line in userLines(typed)) say(line)
            say(theme.muted("  sent now - ${followed.agent} reads it at its next step"))
            say("")
            return
        }
        // A typed line takes precedence over the queue. With "hi" typed and two messages queued,
        // only "hi" is sent and the queue is kept.
        val sending = typed.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: queued.toList()
        if (sending.isEmpty()) return
        // The running turn's conversation, which may be a side chat, else the main one.
        val target = active ?: conversation
        // Without a chat nothing is sent, and the typed text stays in the editor.
        val chat = target.chat ?: return
        try {
            sending.forEach { api.postDuringTurn(chat.id, it) }
        } catch (refused: OrknuxException) {
            // The typed message is queued instead, and the reason is said.
            if (typed.isNotEmpty()) queued += typed
            ahead.setLength(0); aheadTyped()
            say(theme.warning("Not sent now: ") +
                theme.muted((refused.message ?: "this chat cannot be told anything mid-turn") +
                    " It stays queued for when the turn ends."))
            return
        }
        // Only what was sent is cleared: the typed line, or else the queue.
        if (typed.isNotEmpty()) ahead.setLength(0) else queued.clear()
        aheadTyped()
        // Each sent message is echoed, marked as sent now.
        sending.forEach { target.sentNow(); say("", owner = ""); for (line in userLines(it)) say(line, owner = ""); say(theme.muted("  sent now - the agent reads it at its next step"), owner = "") }
        say("", owner = "")
    }
    private fun followAtPrompt() {
        promptFollow = true
        phase = Phase.TURN
        val saved = terminal.enterRawMode()
        // Ctrl-C arrives as a key rather than a signal while the turn runs.
        val raw = terminal.attributes
        raw.setLocalFlag(Attributes.LocalFlag.ISIG, false)
        terminal.attributes = raw
        region.thinkingHint = detailsHint()
        region.start { below() }
        val ticker = Thread.ofPlatform().daemon().start {
            var n = 0
            while (phase == Phase.TURN) {
                tickTurn()
                n++
                if (n % 10 == 0) footer()
                try {
                    Thread.sleep(100L)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        try {
            keysDuringTurn()
        } finally {
            // Leaving TURN before the interrupt ends the ticker loop even if it is not sleeping at that
            // moment.
            phase = Phase.OTHER
            promptFollow = false
            ticker.interrupt()
            region.stop()
            terminal.attributes = saved
            footer()
        }
    }

    // Discards the rest of an escape sequence already waiting in the input.
    private fun drainSequence(input: NonBlockingReader) {
        while (input.peek(5L) >= 0) input.read(5L)
    }

    private fun sequence(input: NonBlockingReader): String {
        val sb = StringBuilder()
        while (input.peek(5L) >= 0) sb.append(input.read(5L).toChar())
        return sb.toString()
    }

    private fun aheadTyped() {
        val typed = ahead.toString()
        // A dismissal holds only while the typed text stays exactly the same.
        if (typed != aheadDismissed) aheadDismissed = null
        val before = aheadChoices
        aheadChoices = if (aheadDismissed != null) {
            emptyList()
        } else {
            runCatching { slashChoices(typed) }.getOrElse { emptyList() }
        }
        // The highlighted choice starts over only when the choices themselves changed.
        if (aheadChoices.map { it.value } != before.map { it.value }) aheadAt = 0
        region.redraw()
    }

    private fun detailsHint(): String {
        val active = this.active ?: conversationOrNull()
        val waiting = active?.waitingToBeRead ?: 0
        return keyName("details") + (if (unfolded) " fold" else " expand") +
            (if (waiting > 0) " \u00b7 $waiting waiting to be read at its next step" else "")
    }

    private fun tickTurn() {
        region.thinkingHint = detailsHint()
        region.tick()
    }

    /**
     * Throws if the action has no key code.
     */
    private fun keyOf(action: String): Int = Keys.code(Keys.specFor(action, config.keys))!!

    private fun keyName(action: String): String = Keys.label(Keys.specFor(action, config.keys))

    private fun showThinking() {
        val details = lastTurn?.details?.toList() ?: emptyList()
        val shown = details.ifEmpty { lastThinking.map { Detail.Thought(it) } }
        if (shown.isEmpty()) {
            say(theme.muted("Nothing to show of the last turn: no thinking and no tool calls."))
            return
        }
        val text = TurnRenderer.detailLines(shown, theme, width())
        if (!region.ansi) {
            text.forEach { say(it) }
            return
        }
        val saved = terminal.enterRawMode()
        try {
            ThinkingPage(
                text, theme,
                { terminal.height.takeIf { it > 0 } ?: 24 },
                ::width,
                {
                    terminal.writer().print(it)
                    terminal.writer().flush()
                },
                { timeout -> terminal.reader().read(timeout.coerceAtLeast(0L)) },
            ).show()
        } finally {
            terminal.attributes = saved
            footer()
        }
    }

    internal fun approve(request: RunRequest, decision: Decision): Approval {
        val pending = Pending(request, decision)
        approvals.put(pending)
        // A prompt waiting for a line is interrupted so the question is asked right away.
        if (phase == Phase.READING) {
            wakeForApproval = true
            // Raising INT interrupts the pending line read; the flag tells the reader side it was woken
            // for an approval and not by the user's Ctrl-C.
            terminal.raise(Terminal.Signal.INT)
        }
        // Blocks the calling thread until ask() completes this answer on the prompt thread.
        return pending.answer.get()
    }

    private fun drainApprovals() {
        while (true) {
            val pending = approvals.poll() ?: return
            // Raw mode is entered for each question and restored even if asking throws.
            val saved = terminal.enterRawMode()
            try {
                ask(pending)
            } finally {
                terminal.attributes = saved
            }
        }
    }

    private fun ask(pending: Pending) {
        val answer: Approval = try {
            val directory = CommandRunner(config.shell).resolveDirectory(pending.request.cwd).toString()
            ApprovalBox.lines(theme, pending.request, pending.decision, directory, width()).forEach { say(it) }
            when (select()) {
                ApprovalChoice.ONCE -> Approval.Once
                ApprovalChoice.DECLINE -> Approval.Declined
                // Skipping the rule with an empty entry still approves this one run.
                ApprovalChoice.PATTERN -> editPattern(pending.request.command)?.let { Approval.Pattern(it) } ?: Approval.Once
            }
        } catch (e: Exception) {
            // Any failure while asking declines, so the answer is always completed and approve() never
            // stays blocked.
            Approval.Declined
        }
        val s = when (answer) {
            Approval.Once -> theme.success("Approved")
            is Approval.Pattern -> theme.success("Approved, and allowed from now on: ") + theme.code(answer.pattern)
            Approval.Declined -> theme.danger("Declined")
        }
        say("  $s")
        pending.answer.complete(answer)
    }

    private fun select(): ApprovalChoice {
        val input = terminal.reader()
        val at = Ref.ObjectRef<ApprovalChoice>()
        at.element = ApprovalChoice.ONCE
        val writer = terminal.writer()
        val inRegion = region.active
        Trace.log("select: region ${region.active}, terminal ${terminal.javaClass.simpleName} ${terminal.type}")
        if (inRegion) region.phase("approval", "Waiting for your approval")
        draw(inRegion, at.element, writer)
        try {
            while (true) {
                val c = input.read(100L)
                // -2: nothing was typed within the timeout
                if (c == -2) continue
                Trace.log("approval key $c")
                // Any other negative value means the input ended, which declines.
                if (c < 0) return ApprovalChoice.DECLINE
                when (c) {
                    3 -> return ApprovalChoice.DECLINE
                    // Tab steps forward through the three choices, wrapping from the last back to the first.
                    9 -> at.element = ApprovalChoice.entries[(at.element.ordinal + 1) % 3]
                    10, 13 -> return at.element
                    27 -> {
                        // A lone Escape declines; otherwise it starts an arrow key sequence.
                        if (input.peek(40L) == -2) return ApprovalChoice.DECLINE
                        val bracket = input.read(10L)
                        val code = input.read(10L)
                        when (bracket) {
                            'O'.code, '['.code -> when (code) {
                                'A'.code, 'D'.code, 'Z'.code -> at.element = ApprovalChoice.entries[(at.element.ordinal + 2) % 3]
                                'B'.code, 'C'.code -> at.element = ApprovalChoice.entries[(at.element.ordinal + 1) % 3]
                            }
                        }
                        // Longer sequences leave bytes behind; discarding them keeps them from being read as
                        // keys.
                        drainSequence(input)
                    }
                    'a'.code, 'y'.code -> return ApprovalChoice.ONCE
                    'd'.code, 'n'.code -> return ApprovalChoice.DECLINE
                    'p'.code -> return ApprovalChoice.PATTERN
                }
                draw(inRegion, at.element, writer)
            }
        } finally {
            if (inRegion) {
                region.asking(null)
            } else {
                // Without the region, the choice line was drawn directly, so it is cleared here.
                synchronized(out) {
                    writer.print("\r\u001b[2K")
                    writer.flush()
                }
            }
        }
    }

    private fun editPattern(command: String): String? {
        var proposed = CommandPolicy.proposePattern(command)
        say(theme.muted("  Allow rule: a Java regular expression found in the command line; ^ and $ anchor it. Empty to skip."))
        while (true) {
            val suspended = region.active
            // The live region is stopped while the line reader owns the screen, so the two do not draw
            // over each other.
            if (suspended) region.stop()
            val edited = try {
                reader.readLine(theme.accent("  allow \u203a "), null as String?, null as MaskingCallback?, proposed).trim()
            } finally {
                if (suspended) region.start(false) { below() }
            }
            if (edited.isEmpty()) return null
            try {
                // find() matches anywhere in the command unless the rule uses ^ or $. A rule that does not
                // match only warns and is still kept.
                if (!Pattern.compile(edited).matcher(command).find()) {
                    say(theme.warning("  Note: that rule does not match this command."))
                }
                return edited
            } catch (bad: PatternSyntaxException) {
                say(theme.danger("  Not a regular expression: ${bad.description}"))
                // An invalid expression is offered again for editing instead of being lost.
                proposed = edited
            }
        }
    }

    internal fun keepRule(pattern: String): String {
        // The stored result replaces the config, and the policy is rebuilt so the new rule applies
        // from the next command.
        config = store.update { it.copy(commands = it.commands.copy(allow = it.commands.allow + pattern)) }
        handler.policy = CommandPolicy(config.commands)
        return store.path.toString()
    }
    /** One-line, clipped transcript record for local device runs. */
    private fun deviceReport() = object : DeviceReport {
        override fun running(request: RunRequest, approval: String) {
            if (region.active)
                region.phase("local:" + request.command,
                    "Running here: " + theme.muted(TurnRenderer.clip(TurnRenderer.oneLine(request.command), 60)))
        }

        override fun ran(request: RunRequest, result: RunResult, approval: String) {
            val code = if (result.exitCode == 0) theme.success("exit 0")
                else theme.danger("exit ${result.exitCode}")
            // While the live region is up, runs with nothing notable stay quiet;
            // approval, truncation and timeouts are worth showing.
            val notable = listOfNotNull(
                "approved".takeIf { approval == "person" },
                "output cut to the last 30k".takeIf { result.truncated },
                "stopped at its time limit".takeIf { result.timedOut },
            )
            // Ordinary runs stay quiet while the live region is up.
            if (region.active && notable.isEmpty()) return
            val join = (listOf("${result.seconds}s") + notable).joinToString(" · ")
            // A blank line separates the record from live-region output.
            if (region.active) say("")
            // With a width of 80, the command is clipped to 76 characters, leaving room for the "$
            // " prefix.
            say(theme.dim(theme.muted("$ ${TurnRenderer.clip(TurnRenderer.oneLine(request.command), width() - 4)}")))
            say(theme.dim("  ⎿ ") + code + theme.dim(theme.muted(" · $join")))
        }

        override fun refused(request: RunRequest, why: String) {
            say(theme.dim(theme.muted("$ ${TurnRenderer.clip(TurnRenderer.oneLine(request.command), width() - 4)}")))
            say(theme.dim("  ⎿ ") + theme.danger(why))
        }

        override fun notice(text: String) {
            say("")
            say(theme.muted(text))
            say("")
        }

        override fun error(text: String) {
            say("")
            say(theme.warning(text))
            say("")
        }
    }

    /** Records a line in the transcript and shows it when it belongs to the
     *  current view; multi-line text is said line by line. */
    private fun say(text: String, view: View = View.BOTH, owner: String = viewing) {
        if (text.contains('\n')) {
            // Trailing newline is dropped first so it adds no empty row; a "\r" left by CRLF text
            // is cut from each row.
            for (row in text.removeSuffix("\n").split('\n')) say(row.removeSuffix("\r"), view, owner)
            return
        }
        transcript.add(text, view, owner)
        // The line is always kept in the transcript, even when hidden, so a later repaint or a
        // switch of view can show it.
        if (owner != viewing || !Transcript.shown(view, unfolded)) return
        val blank = stripAnsi(text).isBlank()
        // Only shown lines update lastBlank, so two blank lines in a row never both reach the
        // screen.
        if (blank && lastBlank) return
        lastBlank = blank
        // While the live region is up it places the line; otherwise printAbove keeps the prompt
        // below the text.
        if (::region.isInitialized && region.active) region.line(text)
        else synchronized(out) {
            if (::reader.isInitialized) reader.printAbove(text)
            else {
                terminal.writer().println(text)
                terminal.writer().flush()
            }
        }
    }

    /** Lines for the folded view and lines for the full view. */
    private fun sayEither(folded: List<String>, full: List<String>) {
        // Owner "" ties these lines to the main view, where viewing is empty.
        folded.forEach { say(it, View.FOLDED, "") }
        full.forEach { say(it, View.FULL, "") }
    }

    /** Toggles the details view and repaints the transcript. */
    private fun toggleDetails() {
        // Live thinking text is shown only in the details view.
        unfolded = !unfolded
        if (::region.isInitialized) {
            region.thinkingHint = detailsHint()
            region.thinking(if (unfolded) liveThinking else null)
        }
        repaint()
    }

    /** Clears the screen and draws the transcript of the current view again. */
    private fun repaint() {
        // Repainting needs ANSI control sequences; without them the screen is left as it is.
        if (!::region.isInitialized || !region.ansi) return
        val rows = terminal.height
        // A height of zero or less means the size is unknown, so no layout can be computed.
        if (rows <= 0) return
        val lines = transcript.lines(unfolded, viewing)
        val draw = {
            // Screen rows the lines take when wrapped at the given width.
            fun rowsOf(wide: Int, l: List<String>): Int =
                l.sumOf { maxOf(1, (stripAnsi(it).length + wide - 1) / wide) }

            val w = terminal.writer()
            // Synchronized output: supporting terminals present the frame whole.
            w.print("\u001b[?2026h\u001b[r\u001b[H\u001b[2J\u001b[3J")
            w.flush()
            // Resize and reset the status bar before the footer is drawn.
            runCatching { status?.resize(); status?.reset() }
            footer()
            w.print("\u001b[H")

            // The welcome stays at the top; the rest of the transcript is
            // pinned to the bottom edge, above the live region.
            val room = rows - barRows()
            val below = if (region.active) region.lines().size.coerceAtLeast(1) else 1
            val wide = width()
            val head = if (viewing.isEmpty()) lines.take(welcomeLines) else emptyList()
            val rest = lines.drop(head.size)
            val gap = room - rowsOf(wide, lines) - below
            head.forEach { w.print("$it\r\n") }
            if (gap > 0) w.print("\r\n".repeat(gap))
            rest.forEach { w.print("$it\r\n") }
            Trace.log("repaint th=[${Thread.currentThread().name}] h=$rows w=$wide room=$room below=$below " +
                "bars=${barRows()} welcome=$welcomeLines head=${head.size} rest=${rest.size} " +
                "rowsOf(all)=${rowsOf(wide, lines)} gap=$gap phase=$phase regionActive=${region.active} " +
                "statusNull=${status == null}")
            region.forget()
            region.dropHeld()
            region.afterLine(lines.lastOrNull() ?: "")
            w.flush()
        }
        synchronized(out) {
            // Holding the region exclusively keeps it from drawing in the middle of the cleared
            // screen.
            if (region.active) region.exclusive(draw) else draw()
        }
        // Redraw the live region, or the prompt while reading input.
        if (region.active) region.redraw()
        else if (::reader.isInitialized && phase == Phase.READING)
            // Prompt redraw failures are ignored; only a ShellLineReader can redraw its prompt.
            runCatching {
                (reader as? ShellLineReader)?.let {
                    it.setPrompt(framedPrompt()); it.redrawPrompt()
                }
            }
        // Closes the synchronized frame opened in draw, after the region or prompt redraw, so
        // those appear in the same frame.
        terminal.writer().print("\u001b[?2026l")  // Synchronized output end
        terminal.writer().flush()
    }

    /** Rows taken by the status bar. */
    private fun barRows(): Int = 4

    /**
     * An unknown width of 0 falls back to 100 columns.
     */
    private fun width(): Int = terminal.width.takeIf { it > 0 } ?: 100

    /** Status bar: an accented rule, the status row, a blank row and the shortcuts. */
    private fun footer() {
        header()
        // Without a status bar, only the live region is redrawn.
        if (::region.isInitialized && region.active && status == null) {
            region.redraw()
            return
        }
        val st = status ?: return
        // Fall back to ASCII when the encoding lacks box drawing.
        val rule = (if (region.ansi && LiveRegion.unicodeFor(terminal.encoding()?.name())) "─" else "-")
            .let { theme.accent(it.repeat((width() - 1).coerceAtLeast(1))) }
        val lines = listOf(rule, " ${statusText()}", "", " ${shortcuts()}")
        val draw = {
            runCatching {
                // Each row is clipped to width - 1 for the same reason as the rule.
                st.update(lines.map { AttributedString.fromAnsi(LiveRegion.clip(it, width() - 1)) })
                header(lines.size)
            }
        }
        synchronized(out) {
            // The region may not exist yet, for example while the welcome is drawn.
            if (::region.isInitialized) region.exclusive(draw) else draw()
        }
    }

    /** Attachments that have no image chip. */
    private fun unnamedAttachments(): List<Attachment> =
        attachments.filter { a -> imageChips.attachments.none { it.id == a.id } }

    /** The status row, built from its left and right parts. */
    private fun statusText(): String {
        val (left, mid) = statusParts()
        return oneRow(left, mid)
    }

    /** The shortcut hints, joined on one line. */
    private fun shortcuts(): String {
        return theme.muted(listOf("/help",
            keyName("details") + " details",
            keyName("sessions") + " sessions",
            "Shift+Tab mode",
            pasteKey() + " paste",
            "Ctrl+C stop", "Ctrl+D quit").joinToString(" · "))
    }

    /** Puts the workspace name in the terminal's title, without control characters. */
    private fun header(footRows: Int = 0) {
        // Without a live region or on a non-ANSI terminal, no title is written.
        if (!this::region.isInitialized || !region.ansi) return
        val name = conversationOrNull()?.workspace?.name ?: config.workspace ?: return
        // The title is written only when the name changes; titled keeps the last one written.
        if (name == titled) return
        titled = name
        // OSC 0 sets the window title and ends at BEL. Stripping C0 controls and DEL keeps a name
        // from ending the sequence early or adding escape codes of its own.
        terminal.writer().print("\u001b]0;Orknux \u00b7 " + name.replace(Regex("[\\u0000-\\u001f\\u007f]"), "") + "\u0007")
        terminal.writer().flush()
    }

    private fun conversationOrNull(): Conversation? = if (this::conversation.isInitialized) conversation else null

    private fun oneRow(left: String, right: String): String {
        // The 3 columns are held back from the terminal width. With width 80, left 40 and right 20
        // visible columns, the gap is 17 spaces. Below 2, both halves are joined by a dot instead.
        val gap = width() - 3 - visibleLength(left) - visibleLength(right)
        return if (gap >= 2) left + " ".repeat(gap) + right else left + theme.muted(" \u00b7 ") + right
    }

    /** The left and right halves of the status line. */
    private fun statusParts(): Pair<String, String> {
        // The volatile field is read once so it cannot change between the null check and its use.
        val v = viewed
        if (v != null) {
            return listOf(
                theme.text(v.agent) + theme.muted(if (v.working) " (followed)" else " (followed \u00b7 finished)"),
                theme.muted("\u2191" + TurnRenderer.tokens(v.inputTokens) + " \u2193" + TurnRenderer.tokens(v.outputTokens)) +
                    (v.cost?.let { theme.muted(" \u00b7 $it") } ?: ""),
                theme.muted(keyName("sessions") + ", Enter: back to main"),
            ).joinToString(theme.muted(" \u00b7 ")) to theme.muted("workspace ") + theme.text(conversation.workspace.name)
        }
        val c = conversation
        val u = c.usage
        // A disconnect is only reported once the first seconds have passed.
        val settled = System.currentTimeMillis() - startedAt > 15_000L
        val device = if (this::device.isInitialized && !this.device.connected && settled) {
            theme.warning("commands cannot run here: reconnecting")
        } else {
            null
        }
        // Waiting attachments are hidden while a turn is running.
        val waiting = if (phase != Phase.TURN) unnamedAttachments() else emptyList()
        val attached = when {
            waiting.isEmpty() -> null
            waiting.size == 1 -> theme.accent("\ud83d\udcce ") + theme.text(waiting.single().filename) +
                theme.muted(" " + Companion.size(waiting.single().sizeBytes))
            else -> theme.accent("\ud83d\udcce ") + theme.text("${waiting.size} attached")
        }
        val left = listOfNotNull(
            attached,
            (c.agent?.name ?: c.chat?.agentName)?.let { theme.text(it) },
            modeLabel(),
            c.effort?.let { theme.muted("effort ") + theme.text(it) },
            goal?.takeIf { it.running }?.let { theme.accent("goal " + it.progress) },
            theme.muted(
                "\u2191" + TurnRenderer.tokens(u.inputTokens) + " \u2193" +
                    TurnRenderer.tokens(u.outputTokens + c.writingSoFar) + " (" +
                    TurnRenderer.tokens(u.cachedInputTokens) + " cached)"
            ),
            u.cost?.let { theme.muted(TurnRenderer.cost(it)) },
            c.speeds.said()?.let { theme.muted(it) },
            sessionCount.takeIf { it > 0 }?.let {
                theme.text("$it subagent" + (if (it == 1) "" else "s")) + theme.muted(" " + keyName("sessions"))
            },
            device,
        ).joinToString(theme.muted(" \u00b7 "))
        val update = updateWaiting?.let {
            theme.accent("update to $it") + theme.muted(" \u00b7 /update") + theme.muted("   ")
        } ?: ""
        return left to update + theme.muted("workspace ") + theme.text(c.workspace.name)
    }

    private fun modeLabel(): String = when (conversation.mode) {
        "auto" -> theme.success("auto")
        "ask" -> theme.warning("ask")
        else -> theme.accent("plan")
    }

    private fun cycleMode() {
        setMode(Modes.next(conversation.mode))
    }

    private fun setMode(mode: String) {
        conversation.mode = mode
        // Side chats always follow the main conversation's mode.
        sideChats.values.forEach { it.mode = mode }
        remember()
        footer()
        if (conversation.chat != null) {
            // The server sync runs off the input thread. If it fails, the local mode stays
            // switched and only a message is shown.
            Thread.ofVirtual().start {
                runCatching { conversation.syncMode() }.onFailure {
                    say(theme.danger("Could not switch the chat's mode: " + it.message))
                }
            }
        }
    }

    private fun command(slash: Slash) {
        // An escaped space "\ " becomes a plain space before the quotes are trimmed.
        val argument = slash.argument?.replace("\\ ", " ")?.let {
            // attach keeps its quotes. Its paths are split from the raw argument below, where a
            // null result means a quote was left open.
            if (slash.name == "attach") it else it.trim('"', '\'')
        }
        when (slash.name) {
            "copy-image" -> copyImage(argument)
            "answer" -> answerQuestions(conversation, true)
            "attach" -> {
                if (argument == null) {
                    listAttachments()
                } else {
                    attach(PastedPaths.tokens(slash.argument) ?: throw OrknuxException("A quote is not closed."))
                }
            }
            "config" -> configure(argument)
            "detach" -> detach(argument)
            "effort" -> effort(argument)
            "resume" -> resume(argument)
            "review" -> review(argument)
            "update" -> update()
            "subagents" -> subagents(argument)
            "goal" -> goal(argument)
            "help" -> help()
            "mode" -> {
                // With no argument, the mode cycles to the next one. A named mode is matched
                // case-insensitively.
                val next = argument?.lowercase(Locale.ROOT) ?: Modes.next(conversation.mode)
                if (next !in Modes.ALL) {
                    throw OrknuxException("The modes are " + Modes.ALL.joinToString(", ") + ".")
                }
                setMode(next)
                say(theme.muted("Mode ") + modeLabel() + theme.muted(" - " + modeMeaning(next)))
            }
            "open" -> open(argument)
            "agent" -> agent(argument)
            "clear" -> {
                conversation.clear()
                say(theme.muted("A new conversation starts with your next message."))
            }
            "paste" -> pasteToNext(slash.argument?.trim()?.takeIf { it.isNotEmpty() })
            "rules" -> showRules()
            "skill" -> skill(argument)
            "theme" -> theme(argument)
            "usage" -> usage()
            "voice" -> voice(argument)
            "orkx-web-agent-settings" -> openInBrowser(
                (conversation.agent?.name ?: "the agent") + "'s settings",
                "/workspace/" + conversation.workspace.id + "/agents/" +
                    (conversation.agent?.id
                        ?: throw OrknuxException("No agent is chosen in this chat yet: /agent picks one.")) +
                    "/settings"
            )
            "version" -> version()
            "workspace" -> workspace(argument)
            "thinking" -> thinking(argument)
            "sessions" -> sessions()
            "orkx-web-session" -> {
                val v = viewed
                // While a subagent is followed, its session log opens instead of the main
                // conversation's.
                if (v != null) {
                    openInBrowser(
                        v.agent + "'s session log",
                        "/workspace/" + conversation.workspace.id + "/sessions/" + v.sessionId
                    )
                } else {
                    val id = conversation.workspace.id
                    val llmSessionId = conversation.llmSessionId
                        ?: throw OrknuxException("There is no session yet: it starts with your first message.")
                    openInBrowser("this conversation's session log", "/workspace/$id/sessions/$llmSessionId")
                }
            }
            "orkx-web-chat" -> openInBrowser(
                "this chat",
                "/chat/" + (conversation.chat?.id
                    ?: throw OrknuxException("There is no chat yet: it starts with your first message."))
            )
            else -> {}
        }
    }
    /** Lists the sessions of this chat (its own, its subagents' and the side chats') and opens the chosen one. */
    private fun sessions() {
        val own = conversation.llmSessionId
            ?: throw OrknuxException("There is no session yet: it starts with your first message.")
        // A mark from another chat's sessions would point at nothing here, so it is cleared when
        // the chat changes.
        if (readingRoot != own) { reading = null; readingRoot = own }
        val all = buildList {
            api.session(own)?.let { add(Found(it, "main")) }
            // Only the other sessions are sorted, active first, so the chat's own always stays on
            // top. The sort is stable, so ties keep their order.
            buildList {
                api.subagents(own).forEach { add(Found(it, "asked")) }
                // The chats opened by mentioning an agent are not subagents, but they appear here too.
                sideChats.values.forEach { side ->
                    side.llmSessionId?.let { sid ->
                        api.session(sid)?.let { add(Found(it, "@agent", side.chat?.id)) }
                    }
                }
            }.sortedByDescending { it.session.active }.let { addAll(it) }
        }
        // Leaves out the chat's own session. Kept at 0 for an empty list instead of -1.
        sessionCount = (all.size - 1).coerceAtLeast(0)
        if (all.isEmpty()) return say(theme.muted("No sessions found for this chat."))

        val active = all.count { it.session.active }
        val title = "Sessions of this chat" + theme.muted(" · ${all.size}, $active active")
        val preselect = all.indexOfFirst {
            if (reading == null) it.kind == "main" else it.session.sessionId == reading
        }.coerceAtLeast(0)
        // While a session is being read, the cursor starts on the first entry, the chat's own.
        // That way Enter goes back to the chat, as the follow hint says.
        val picked = chooseFrom(
            title, all, if (reading != null) 0 else preselect, closeKey = keyOf("sessions"),
        ) { f ->
            val s = f.session
            val state = if (s.active) theme.success("● active ") else theme.muted("○ idle   ")
            val where = if (all.indexOf(f) == preselect) theme.accent(" · reading") else ""
            state + theme.text(s.agent) + theme.muted(" (${f.kind})") + where +
                theme.muted(" · ↑${tokens(s.inputTokens)} ↓${tokens(s.outputTokens)}${s.cost?.let { " · $it" } ?: ""} · ${oneLine(s.about)}")
        } ?: return
        open(picked)
    }

    /** Opens a session of the list: the chat's, a subagent's or the chat of another agent. */
    private fun open(found: Found) {
        found.session
        if (found.kind == "main") showMain() else follow(found)
    }

    /** Back to the chat's own session. */
    private fun showMain() {
        reading = null
        viewing = ""
        viewed = null
        region.focused = false
        region.focusDetail = emptyList()
        region.focusPhase(null, null)
        repaint()
        footer()
    }

    /**
     * Follows a session: its lines appear in the transcript while it is being read, polled
     * every second and a half. Writing from here goes to the session being read.
     */
    private fun follow(found: Found) {
        val s = found.session
        reading = s.sessionId
        viewing = s.sessionId
        viewed = s
        region.focused = true
        region.focusPhase(if (s.working) "model" else null, if (s.working) "Waiting for the model" else null)
        repaint()
        // The header and hint are printed only the first time a session is followed. The 0 stored
        // here also starts the count for its lines.
        if (followed[s.sessionId] == null) {
            val about = s.about.takeIf(String::isNotBlank)
            say(theme.bold(theme.accent(s.agent)) + theme.muted(" · ${found.kind}${about?.let { " · ${oneLine(it)}" }.orEmpty()}"))
            say(theme.muted("What you write here goes to ${s.agent}, into its turn, where it reads it at its next step - Enter or ${keyName("send-now")}. ${keyName("sessions")}, Enter goes back to this chat."))
            say("")
            followed[s.sessionId] = 0
        }
        footer()

        // Polls the session in its own thread for as long as it is the one being read.
        Thread.ofVirtual().name("orknux-follow-session").start {
            val md = Markdown(theme, { width() }, links)
            // The thread ends by itself once another session is read or the chat's own is shown.
            // That happens within one sleep of 1.5 seconds, so each follow needs no handle to stop
            // it.
            while (viewing == s.sessionId) {
                runCatching {
                    // A side chat is printed once from its messages; a subagent's lines are polled.
                    if (found.chat != null) {
                        // For a side chat the count is a state, not a line count: 0 means the
                        // history is not printed yet, and -1 means it was printed once.
                        if (followed[s.sessionId] == 0) {
                            printHistory(api.messages(found.chat))
                            followed[s.sessionId] = -1 // printed once
                        }
                    } else {
                        val timeline = api.sessionLines(s.sessionId, 1000)
                        val printed = followed[s.sessionId] ?: 0
                        // A thinking block still being written is held back until it settles.
                        val live = viewed?.working == true && timeline.lastOrNull()?.kind == "THINKING"
                        val settled = if (live) timeline.dropLast(1) else timeline
                        // Only the lines not shown yet are printed.
                        if (settled.size > printed && viewing == s.sessionId) {
                            settled.drop(printed).forEach { line ->
                                sessionLine(line, md).forEach { (text, view) -> say(text, view, s.sessionId) }
                            }
                            followed[s.sessionId] = settled.size
                        }
                        if (viewing == s.sessionId) followedPhase(s.sessionId, timeline.lastOrNull(), timeline.size)
                    }
                    // Fresh metadata of the session for the bar.
                    api.session(s.sessionId)?.let { viewed = it }
                    footer()
                }
                try {
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    return@start
                }
            }
        }
    }

    /**
     * What the live region says about a session being read: whether it reads its prompt,
     * writes a tool call or an answer, runs a tool, thinks or waits for the model.
     */
    private fun followedPhase(sessionId: String, last: SessionLine?, lines: Int) {
        val writing = api.sessionWriting(sessionId)
        // With no metadata the session is treated as still working.
        val finished = viewed?.let { !it.working } ?: false
        val w = width()
        region.focusDetail = emptyList()
        when {
            finished -> region.focusPhase(null, null)
            writing?.promptTotal != null && writing.promptTotal!! > 0 -> {
                val prompt = writing.promptTotal!!
                val done = writing.promptProcessed ?: 0L
                // Whole percent in Long arithmetic: for example, 3000 of 12000 tokens read gives
                // 25%.
                region.focusPhase("reading", "Reading the prompt ${done * 100 / prompt}%" +
                    theme.muted(" · ${tokens(prompt)} tokens, ${tokens(writing.promptCached ?: 0L)} cached"), writing.since)
            }
            writing?.tool != null -> region.focusPhase("writing:${writing.tool}", "Preparing a tool call: ${theme.accent(writing.tool)}" +
                theme.muted(" · ${writing.chars} chars"), writing.since)
            writing != null && writing.chars > 0 -> region.focusPhase("writing-answer", "Writing the answer" +
                theme.muted(" · ${writing.chars} chars"), writing.since)
            last?.kind == "TOOL" && last.result == null -> {
                val tool = last.actor?.takeIf(String::isNotBlank) ?: "tool"
                // Changing the key with the line count makes each new tool call a new phase. The
                // 24 columns are kept for the label around the arguments.
                region.focusPhase("call:$lines", "Running ${theme.accent(tool)}: " +
                    theme.muted(argumentSummary(last.content, w - tool.length - 24)))
            }
            last?.kind == "THINKING" -> {
                region.focusPhase("thinking:$lines", theme.thinking("Thinking"))
                // Shows the last 4 wrapped lines. The 4 columns taken from the width make room for
                // the "  │ " prefix.
                region.focusDetail = if (unfolded) wrapped(last.content, w - 4).takeLast(4).map { "  " + theme.muted("│ ") + theme.dim(theme.muted(it)) } else emptyList()
            }
            else -> region.focusPhase("model", "Waiting for the model")
        }
    }

    /**
     * Counts the chat's sessions for the bar, in the background and at most every five
     * seconds for the same chat unless [force]d.
     */
    private fun countSessions(force: Boolean = false) {
        val own = conversationOrNull()?.llmSessionId
            ?: return run { sessionCount = sideChats.size }
        val now = System.currentTimeMillis()
        // The time is stored before counting starts, so a failed count also waits five seconds
        // before the next try.
        if (!force && own == sessionCountFor && now - sessionCountAt < 5000) return
        sessionCountAt = now
        sessionCountFor = own
        Thread.ofVirtual().name("orknux-session-count").start {
            val n = runCatching { api.subagents(own).size }.getOrNull()
                ?: return@start // the error does not erase a count that was seen
            // Side chats with no session yet are not counted.
            val all = n + sideChats.values.count { it.llmSessionId != null }
            if (all != sessionCount) {
                sessionCount = all
                // Repaint the bar only when the count changed.
                footer()
            }
        }
    }

    private fun sessionsByKey() {
        // A failure to list sessions becomes a warning instead of propagating.
        runCatching { sessions() }
            .exceptionOrNull()
            ?.let { say(theme.warning(it.message ?: "Could not list the sessions.")) }
    }

    private fun openInBrowser(what: String, path: String) {
        val url = links.absolute(path)
        // A failure to open counts as not opened; the link is printed either way.
        val opened = runCatching { Links.open(url) }.isSuccess
        say(
            theme.muted(if (opened) "Opened $what in the browser: " else "Open $what in the browser: ") +
                links.link(url, url) { theme.accent(it) },
        )
    }

    private fun help() {
        say(theme.bold("Commands"))
        for (command in SlashCommands.ALL) {
            val usage = theme.accent("/${command.name}") +
                command.argument?.let { theme.muted(" $it") }.orEmpty()
            say("  $usage${theme.muted("  " + command.summary)}")
        }
        say(
            "  ${theme.accent("@agent")}${theme.muted(" <message>  Ask another agent, in a side conversation, without switching")}",
        )
        say("")
        say(theme.bold("Keys"))
        val keys = listOf(
            "Enter" to "send - while the agent works, queue it for when the turn ends",
            "${keyName("send-now")} while the agent works" to "send it now: the agent reads it at its next step",
            "Alt+Enter, Shift+Enter, or \\ at the end" to "a new line",
            "Tab" to "complete commands, agents, workspaces, skills and files",
            "Shift+Tab" to "switch mode: auto, ask, plan",
            keyName("details") to "expand thoughts and tool calls, and fold them again",
            keyName("sessions") to "this chat's sessions - its own and its agents'",
            "${if (pasteKey() == "Alt+V") "Alt+V (Ctrl+V is the terminal's own paste here)" else "Ctrl+V (or Alt+V)"}" to
                "paste: a picture on the clipboard is attached to the next message, as a chip Backspace takes out",
            "Ctrl+L" to "clear the screen",
            "Ctrl+C / Esc" to "interrupt the answer (twice: stop waiting)",
            "Ctrl+D" to "quit",
        )
        for ((keyName, what) in keys) say("  ${theme.accent(keyName)}${theme.muted("  $what")}")
        say(theme.muted("Paste or drop a file path on its own to attach it."))
        conversation.workspace.commandMarker?.let { marker ->
            say(
                theme.muted(
                    "Skills: start a message with /key, or write ${marker}key anywhere in one; /skill lists them.",
                ),
            )
        }
    }

    private fun usage() {
        // Refreshes first so the totals below reflect the latest turns.
        conversation.refresh()
        val usage = conversation.usage
        val past = conversation.chat
        if (past == null) {
            say(theme.muted("Nothing said yet in this conversation."))
            return
        }
        say(theme.bold(past.title))
        say("  ${theme.muted("input   ")}${"%,d tokens".format(usage.inputTokens)}${
            theme.muted("  (%,d of them cached)".format(usage.cachedInputTokens))
        }")
        say("  ${theme.muted("output  ")}${"%,d tokens".format(usage.outputTokens)}")
        say(
            "  ${theme.muted("cost    ")}${
                usage.cost?.let { TurnRenderer.cost(it) + theme.muted(" for the turns sent from here") }
                    ?: theme.muted("not priced, or none sent from here")
            }",
        )
        conversation.effort?.let { say("  ${theme.muted("effort  ")}$it") }
    }

    private fun agent(argument: String?) {
        // The list is fetched again on every call and keeps only enabled agents.
        agents = api.agents(conversation.workspace.id).filter { it.enabled }
        if (agents.isEmpty()) {
            say(theme.muted("This workspace has no agent; add one in Orknux."))
            return
        }
        // Claude Code is offered only when it reports itself available, whether connected or not.
        val claude = api.claudeCode()?.takeIf { it.available }
        val mine = claude?.let {
            Agent(
                "claude-code",
                "My Claude Code",
                if (it.connected) "your own Claude Code, connected now"
                    else "your own Claude Code - not connected: start it with the Orknux channel",
                true,
                emptyList(),
                emptyList(),
            )
        }
        val offered = agents + listOfNotNull(mine)
        // Claude Code is appended after the workspace agents, so when it is the current choice its
        // index is the last one.
        val current = if (conversation.claudeCode) offered.lastIndex
        else agents.indexOfFirst { it.id == (conversation.agent?.id ?: conversation.chat?.agentId) }.coerceAtLeast(0)
        // Without an argument the picker is shown; cancelling it leaves the agent unchanged.
        val chosen = if (argument == null) {
            chooseFrom("Agent", offered, current) { agent ->
                theme.text(agent.name) + agent.description?.let { theme.muted(" - ${TurnRenderer.oneLine(it)}") }.orEmpty()
            } ?: return
        } else {
            // A name that matches no offered agent is an error, not a silent no-op.
            SlashCommands.pick(offered, argument) { a -> a.name }
                ?: throw OrknuxException("No agent \"$argument\" here.")
        }
        // The Claude Code entry is recognised by the id it was built with above.
        if (chosen.id == "claude-code") {
            conversation.chooseClaudeCode()
            say(
                theme.muted("Agent ") + theme.text("My Claude Code") +
                    theme.muted(if (claude?.connected == true) " - your own Claude Code answers here."
                    else " - it answers once your Claude Code is started with the Orknux channel."),
            )
        } else {
            conversation.choose(chosen)
            // Cached skills belonged to the previous agent, so they are dropped.
            skills = null
            remember()
            say(theme.muted("Agent ") + theme.text(chosen.name))
        }
    }

    /** Checks for a newer version for the whole session and shows each new one found in the footer. */
    private fun lookForUpdate() {
        Thread.ofVirtual().name("orknux-shell-update-check").start {
            // Only the first check counts as first, and only when no news was shown at start.
            var first = startingNews == null
            while (true) {
                // A failed check yields null instead of ending the loop, so later checks still
                // run.
                val found = runCatching { DailyCheck.run(store, Updater(), force = first) }.getOrNull()
                // Only the first pass may count as first, even when that pass failed.
                first = false
                val newer = found?.newer
                // The footer is redrawn only for a version not already shown; finding the same one
                // again changes nothing.
                if (newer != null && newer != updateWaiting) {
                    updateWaiting = newer
                    footer()
                }
                // An interrupt while sleeping is the only way this loop ends.
                try {
                    Thread.sleep(Updater.CHECK_EVERY)
                } catch (interrupted: InterruptedException) {
                    return@start
                }
            }
        }
    }

    /**
     * Looks once, shows the release notes, then downloads and installs the newer version.
     * This session keeps its number - the new one starts with the next run.
     */
    private fun update() {
        val updater = Updater()
        val latest = updater.latest()
        // Records when this check ran and which version it found.
        store.update { it.copy(updateCheckedAt = System.currentTimeMillis(), updateLatest = latest.version) }
        // The check is recorded above even when no newer version exists.
        if (!updater.newer(latest)) {
            say(theme.muted("Orknux Shell ${Version.VERSION} is the newest there is."))
            return
        }
        say(theme.bold(theme.accent("Orknux Shell ${latest.version}")) +
            theme.muted(latest.publishedAt?.let { " · published ${it.substringBefore('T')}" }.orEmpty()))
        say("")
        for (row in releaseNotes(theme, latest.changelog, width())) say(row)
        say("")
        say(theme.muted("Downloading ${size(latest.file.size)}…"))
        val installed = updater.install(latest)
        // Clears the footer notice once the newer version is installed.
        updateWaiting = null
        say("")
        say(
            theme.success("✓ ") + "Orknux Shell ${latest.version} is installed" +
                theme.muted(" at $installed; its signature checked against Orknux's release key."),
        )
        say(theme.muted("This session goes on as ${Version.VERSION}. /quit and start orknux again to use it."))
    }

    /**
     * Any mode other than auto or ask is described as plan.
     */
    private fun modeMeaning(mode: String) = when (mode) {
        "auto" -> "local commands run unless a rule, sudo or the agent's own caution says to ask"
        "ask" -> "every local command is asked about"
        else -> "the agent only looks and puts a plan to you; local commands are asked about"
    }
    private fun workspace(argument: String?) {
        workspaces = api.workspaces()
        // If the current workspace is not in the fetched list, the -1 index becomes 0 and the
        // chooser starts on the first entry.
        val here = workspaces.indexOfFirst { it.id == conversation.workspace.id }.coerceAtLeast(0)
        val chosen = if (argument == null) {
            chooseFrom("Workspace", workspaces, here) { theme.text(it.name) } ?: return
        } else {
            SlashCommands.pick(workspaces, argument) { it.name }
                ?: throw OrknuxException("No workspace \"$argument\".")
        }
        // Picking the workspace already in use returns here, so the conversation, side chats and
        // attachments are kept.
        if (chosen.id == conversation.workspace.id) return
        conversation.workspace = chosen
        agents = api.agents(chosen.id)
            .filter { it.enabled }
        conversation.agent = Connection.agent(agents, config, null) { api.chats(chosen.id) }
        // Nothing carries across the switch, so say what to expect.
        conversation.clear(); sideChats.clear()
        attachments.clear(); skills = null
        remember()
        say(theme.muted("Workspace ") + theme.text(chosen.name)
            + theme.muted(" · a new conversation starts with your next message."))
    }

    /**
     * With no argument, offers the skills within reach to pick from.
     * With one, the slug is resolved here, before anything is sent.
     */
    private fun skill(argument: String?) {
        val marker = conversation.workspace.commandMarker
            ?: throw OrknuxException("This workspace has no skill marker set, so a skill cannot be named in a message.")
        val reachable = api.skills(conversation.workspace.id, conversation.agent)
        skills = reachable
        if (argument == null) {
            if (reachable.isEmpty()) return say(theme.muted("No skill is within this agent's reach."))
            val chosen = chooseFrom("Skill", reachable) { s ->
                theme.accent("/${s.key}") +
                    theme.muted("  " + (s.description?.let { TurnRenderer.oneLine(it) } ?: s.name))
            } ?: return
            prefill = "/${chosen.key} "
            return
        }
        // The first word names the skill, with or without the marker; the rest is the request.
        val word = argument.substringBefore(' ')
        // With no space in the argument, rest is empty. In that case a lone skill word fills the
        // input line and nothing is sent.
        val rest = argument.substringAfter(' ', "").trim()
        // Both "${marker}key" and "key" resolve to the same skill, and the marker is put back when
        // the message is built.
        val slug = word.removePrefix(marker)
        val chosen = SlashCommands.pick(reachable, slug) { it.key }
            ?: throw OrknuxException("No skill \"$word\" within this agent's reach.")
        // A trailing space is left after the key so the user can type the request straight after
        // it.
        if (rest.isEmpty()) prefill = "$marker${chosen.key} " else turn("$marker${chosen.key} $rest")
    }

    /** Lists this workspace's recent chats and continues the chosen one. */
    private fun resume(argument: String?) {
        // Newest chats come first and only 30 are offered. Chats with no lastMessageAt sort after
        // all dated ones.
        val recent = api.chats(conversation.workspace.id).sortedByDescending { it.lastMessageAt }.take(30)
        if (recent.isEmpty()) return say(theme.muted("No earlier chats in this workspace."))
        val chosen = if (argument != null) {
            SlashCommands.pick(recent, argument) { it.title }
                ?: throw OrknuxException("No chat \"$argument\".")
        } else {
            chooseFrom("Chats", recent) {
                // Keeps the date and the hours and minutes of an ISO-8601 timestamp, with 'T'
                // shown as a space.
                val date = it.lastMessageAt?.take(16)?.replace('T', ' ') ?: ""
                it.title + theme.muted(" · ${it.agentName ?: ""} · $date")
            } ?: return
        }
        // Fetched and printed before the switch: a chat that cannot be read is not switched to.
        val thoughts = printHistory(api.messages(chosen.id))
        conversation.resume(chosen)
        // An agent switched off since falls back to the current one.
        conversation.agent = agents.firstOrNull { it.id == chosen.agentId } ?: conversation.agent
        lastTurn = null
        // Only the newest thought of the resumed chat is kept as the last turn's thinking.
        lastThinking = thoughts.takeLast(1)
        remember()
        say("")
        say(theme.muted("Continuing ") + theme.text(chosen.title))
    }

    /** Like an answer does to its own turn, but for a chat printed back whole. */
    private fun printHistory(messages: List<Message>): List<ThinkingBlock> {
        val markdown = Markdown(theme, { width() }, links)
        val thoughts = mutableListOf<ThinkingBlock>()
        // "expanded" is turned down to "collapsed" so a replayed chat does not unfold every
        // thought. Other modes pass through as they are.
        val mode = if (config.thinking == "expanded") "collapsed" else config.thinking
        messages.forEach { message ->
            say("")
            when (message.role.lowercase()) {
                // Thoughts are folded the way a live turn folds them.
                "thought" -> {
                    // -1 stands for a thought with no recorded duration.
                    val block = ThinkingBlock(message.content, message.thinkingMillis ?: -1L)
                    thoughts.add(block)
                    TurnRenderer.fold(block, mode, theme, width()).forEach(::say)
                }
                "tool" -> message.content.trim().takeIf { it.isNotEmpty() && it != "{}" }?.let {
                    say(theme.muted("● " + TurnRenderer.clip(TurnRenderer.oneLine(it), width() - 4)))
                }
                "user" -> userLines(message.content).forEach(::say)
                "assistant" -> {
                    // Above the answer, as a live turn shows it.
                    message.thinking?.takeIf { it.isNotBlank() }?.let {
                        val block = ThinkingBlock(it, message.thinkingMillis ?: -1L)
                        thoughts.add(block)
                        TurnRenderer.fold(block, mode, theme, width()).forEach(::say)
                    }
                    say("")
                    // The trailing newline is dropped so the split does not print an extra blank
                    // line.
                    markdown.render(message.content).removeSuffix("\n").split("\n").forEach(::say)
                }
                else -> say(theme.muted(TurnRenderer.clip(TurnRenderer.oneLine(message.content), width())))
            }
        }
        return thoughts
    }

    /**
     * A path from /attach, or one pasted on a line of its own. Each file is uploaded at once
     * and goes with the next message.
     */
    private fun attach(paths: List<String>) {
        val home = System.getProperty("user.home")
        for (raw in paths) {
            // Input that PastedPaths cannot clean is used as typed.
            val cleaned = PastedPaths.clean(raw, home) ?: raw
            // Relative paths resolve against start, while an absolute path replaces it.
            val file = start.resolve(cleaned).normalize()

            // Directories and missing paths are reported, and the remaining paths are still tried.
            if (!Files.isRegularFile(file)) {
                say(theme.danger("There is no file $raw."))
                continue
            }
            try {
                val attachment = api.upload(conversation.workspace.id, file)
                attachments.add(attachment)
                say(theme.muted("Attached ") + theme.text(attachment.filename)
                    + theme.muted(" (${size(attachment.sizeBytes)}) - it goes with your next message."))
            } catch (e: OrknuxException) {
                say(theme.danger("${file.fileName} was not attached: ${e.message}"))
            }
        }
        // The footer is drawn once, after every path has been handled.
        footer()
    }

    private fun listAttachments() {
        if (attachments.isEmpty()) return say(theme.muted("Nothing attached. /attach <path> [more paths], or paste a path on its own."))
        attachments.forEachIndexed { i, a ->
            say("  ${theme.accent("${i + 1}.")} 📎 ${a.filename}${theme.muted(" ${size(a.sizeBytes)}"
                + (a.contentType?.let { " · $it" } ?: ""))}")
        }
        say(theme.muted("They go with your next message. /detach <n|all> takes one off."))
    }

    private fun detach(argument: String?) {
        val arg = argument ?: throw OrknuxException("Which one? /detach <n|all>")
        if (arg.equals("all", ignoreCase = true)) {
            attachments.clear()
            footer()
            return
        }
        // Numbers are 1-based as listed. Zero, too large or non-numeric input is rejected.
        val n = arg.toIntOrNull()?.takeIf { it in 1..attachments.size }
            ?: throw OrknuxException("There is no attachment $arg.")
        val gone = attachments.removeAt(n - 1)
        say(theme.muted("Detached ${gone.filename}."))
        footer()
    }

    /** Open a link from the last answer. */
    private fun open(argument: String?) {
        val links = lastTurn?.links.orEmpty()
        if (links.isEmpty()) throw OrknuxException("The last answer had no links.")
        // A non-numeric argument counts as none: a single link opens, and several are listed.
        val pick = argument?.toIntOrNull() ?: if (links.size == 1) 1 else {
            links.forEachIndexed { i, (label, target) ->
                say("  ${theme.accent("${i + 1}.")} " +
                    (if (label != target) "$label " else "") + theme.muted(target))
            }
            say(theme.muted("/open <n> opens one."))
            return
        }
        val (_, target) = links.getOrNull(pick - 1)
            ?: throw OrknuxException("There is no link $pick; the last answer had ${links.size}.")
        // The failure is rethrown with the address so the user can open it by hand.
        runCatching { Links.open(target) }.onFailure {
            throw OrknuxException("Could not open it: ${it.message}. The address: $target")
        }
        // this.links is the Links field, because the local links hides it.
        say(theme.muted("Opened ") + this.links.link(target, target))
    }

    /** With no argument `/thinking` shows the picker; otherwise it stores how thinking is shown. */
    private fun thinking(argument: String?) {
        if (argument == null) { showThinking(); return }
        val value = argument.lowercase()
        // The value is checked before anything is written to the store.
        if (value !in Config.THINKING) {
            throw OrknuxException("Thinking is shown ${Config.THINKING.joinToString(", ")}.")
        }
        // The in-memory config is replaced by what the store returns, so both stay in step.
        config = store.update { it.copy(thinking = value) }
        say(theme.muted("Thinking is now $value once it ends."))
    }

    /**
     * What `/effort` does. The levels this chat's model takes are asked for once there is a chat to ask about;
     * until there is, nothing is narrowed that could not be known yet.
     */
    private fun effort(argument: String?) {
        val id = conversation.chat?.id
        // null means there is no chat yet; an empty list means the model takes no effort levels,
        // or that asking failed, since a failure is turned into an empty list rather than thrown.
        val offered = id?.let { runCatching { api.efforts(it) }.getOrDefault(emptyList()) }
        if (argument == null && !offered.isNullOrEmpty()) {
            val levels = offered + "default"
            // An effort not among the offered levels gives -1 from indexOf, so the picker then
            // starts on the first level.
            val now = levels.indexOf(conversation.effort ?: "default").coerceAtLeast(0)
            val chosen = chooseFrom("Reasoning effort", levels, now) { theme.text(it) } ?: return
            // The picked level goes back through the argument path below, where "default" clears
            // the effort.
            effort(chosen)
            return
        }

        if (argument == null) {
            say(theme.muted("Reasoning effort: ") + theme.text(conversation.effort ?: "the model's own"))
            if (offered == null) {
                say(theme.muted("The levels this model takes are known once the chat has started; /effort <level> is kept until then."))
            } else if (offered.isEmpty()) {
                say(theme.muted("This chat's model takes no reasoning effort."))
            } else {
                say(theme.muted("It takes: ${offered.joinToString(", ")}, or default."))
            }
            return
        }
        // "default" becomes null, which hands the effort back to the model's own.
        val wanted = argument.lowercase().takeIf { it != "default" }
        // Levels are checked only when they are known and not empty; otherwise any value is kept
        // unchecked.
        if (wanted != null && !offered.isNullOrEmpty() && wanted !in offered) {
            throw OrknuxException("This model takes ${offered.joinToString(", ")}.")
        }
        conversation.chooseEffort(wanted)
        say(theme.muted("Reasoning effort: ") + theme.text(wanted ?: "the model's own"))
        footer()
    }

    /**
     * Everything this conversation has handed work to: subagents it asked through a tool and `@agent` messages
     * kept as chats of their own.
     */
    private fun subagentsListed(): List<Listed> {
        val listed = mutableListOf<Listed>()
        conversation.llmSessionId?.let { session ->
            api.subagents(session).forEach { s ->
                listed += Listed(
                    "asked",
                    s.agent,
                    s.about,
                    if (s.active) "running" else "answered",
                    "↑${TurnRenderer.tokens(s.inputTokens)} ↓${TurnRenderer.tokens(s.outputTokens)}${s.cost?.let { " · $it" } ?: ""}",
                ) { printSession(s.sessionId) }
            }
        }
        sideChats.values.forEach { side ->
            val chat = side.chat ?: return@forEach
            val u = side.usage
            listed += Listed(
                "@",
                side.agent?.name ?: chat.agentName ?: "",
                chat.title,
                if (active === side) "running" else "answered",
                "↑${TurnRenderer.tokens(u.inputTokens)} ↓${TurnRenderer.tokens(u.outputTokens)}",
            ) { printHistory(api.messages(chat.id)) }
        }
        return listed
    }

    private fun subagents(argument: String?) {
        val listed = subagentsListed()
        if (listed.isEmpty()) {
            say(theme.muted("No subagents in this conversation yet: none was asked, and no @agent message was sent."))
            return
        }
        val chosen = if (argument != null) {
            // Numbers are 1-based. A non-number becomes 0, so index -1 gives null and ends in the
            // error.
            listed.getOrNull((argument.toIntOrNull() ?: 0) - 1)
                ?: throw OrknuxException("There is no subagent $argument.")
        } else {
            chooseFrom("Subagents", listed) {
                val status = if (it.status == "running") theme.warning("running") else theme.success(it.status)
                "${theme.text(it.agent)}${theme.muted(if (it.label == "@") " (@)" else "")} $status" +
                    theme.muted(" · ${it.tokens} · ${TurnRenderer.oneLine(it.about)}")
            } ?: return
        }
        say(theme.bold(theme.accent(chosen.agent)) + theme.muted(" - ${TurnRenderer.oneLine(chosen.about)}"))
        chosen.show()
    }

    /** Prints a subagent session's transcript, entry by entry. */
    private fun printSession(sessionId: String) {
        val markdown = Markdown(theme, { width() }, links)
        for (line in api.sessionLines(sessionId)) for ((text, show) in sessionLine(line, markdown)) say(text, show)
    }

    /** One transcript entry as display lines, each tagged with the view it is shown in. */
    private fun sessionLine(line: SessionLine, markdown: Markdown): List<Pair<String, View>> {
        // Lines shown alike in the folded and the full view.
        fun both(lines: List<String>): List<Pair<String, View>> = lines.map { it to View.BOTH }
        val width = width()
        return when (line.kind) {
            "USER" -> {
                // An entry from the configured user shows as one "read" line. Others are clipped
                // to three screen widths of a single line.
                if (line.actor != null && line.actor == config.user) both(listOf(theme.success("✓ ") + theme.muted("read: " + TurnRenderer.oneLine(line.content))))
                else both(userLines(TurnRenderer.clip(TurnRenderer.oneLine(line.content), width * 3)))
            }
            "AGENT" -> both(markdown.render(line.content).removeSuffix("\n").split('\n'))
            "TOOL" -> {
                // The folded view shows the one-line call, the full view the whole detail.
                val name = line.actor?.ifBlank { null } ?: "tool"
                val block = listOf("" to View.BOTH) +
                    (TurnRenderer.calledLine(theme, name, line.content, line.result ?: "", false, null, width) to View.FOLDED) +
                    TurnRenderer.detailLines(listOf(Detail.Tool(name, line.content, line.result ?: "", false, null)), theme, width)
                    .dropLastWhile { it.isEmpty() }.map { wrapped -> wrapped to View.FULL }
                block
            }
            "THINKING" -> {
                // A missing duration is passed on as -1.
                val block = ThinkingBlock(line.content, line.millis ?: -1L)
                listOf("" to View.BOTH) +
                    TurnRenderer.fold(block, "collapsed", theme, width)
                    .map { wrapped -> wrapped to View.FOLDED } +
                    TurnRenderer.fold(block, "expanded", theme, width)
                    .map { wrapped -> wrapped to View.FULL }
            }
            else -> emptyList()
        }
    }

    private fun goal(argument: String?) {
        if (argument == null) {
            val chat = conversation.chat ?: throw OrknuxException("No goal: this conversation has not started.")
            val current = goals.current(chat.id)
            if (current == null) {
                say(theme.muted("No goal on this chat. /goal <what> until <condition> [max <n>] [reviewer <model>]"))
                return
            }
            goal = current
            say(theme.bold("Goal") + theme.muted(" · ${current.status.lowercase()} · iteration ${current.progress}"))
            say("  " + theme.muted("work at  ") + current.goal)
            say("  " + theme.muted("until    ") + current.condition)
            current.lastFeedback?.let { say("  " + theme.muted("feedback ") + TurnRenderer.oneLine(it)) }
        } else if (argument.equals("stop", ignoreCase = true)) {
            val chat = conversation.chat ?: throw OrknuxException("There is no goal to stop.")
            goals.stop(chat.id)
            // After stopping, the goal is read back from the server rather than cleared, so it can
            // still be non-null.
            goal = goals.current(chat.id)
            say(theme.muted("Goal stopped."))
        } else {
            val request = Goals.parse(argument)
            // The reviewer is resolved before anything starts, so an unknown name throws before a
            // goal is sent to the server.
            val reviewer = request.reviewer?.let { name ->
                SlashCommands.pick(modelsCached(), name) { it.name }
                    ?: throw OrknuxException("No model \"$name\" in this workspace.")
            }
            // Unlike showing or stopping a goal, setting one needs no started chat; its id comes
            // from conversation.open().
            val id = conversation.open().id
            val started = goals.start(id, request, reviewer?.id)
            goal = started
            say(
                theme.accent("◆ Goal") + theme.muted(" set: ") + request.goal +
                    theme.muted(" · until ") + request.condition +
                    theme.muted(" · at most ${request.max ?: "the server's default"} iterations${reviewer?.let { " · judged by ${it.name}" } ?: ""}"),
            )
            follow(id)
        }
        footer()
    }
    /** Follows the chat one turn after another for as long as its goal is running. */
    private fun follow(chatId: String) {
        val turn = object : TurnOutput {
            override fun line(text: String) {
                say(text, owner = "")
            }

            override fun lines(folded: List<String>, full: List<String>) {
                sayEither(folded, full)
            }

            override fun phase(key: String, text: String) {
                if (!region.active) return
                val g = goal ?: return
                // The server counts iterations from 1, as they are shown; a null maximum shows "∞".
                val iteration = "Goal · iteration ${g.iteration} of " +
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
            region.phase("goal", "Goal · iteration ${goal?.iteration ?: 1} of " +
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
            val control = terminal.attributes
            control.setLocalFlag(Attributes.LocalFlag.ISIG, false)
            terminal.attributes = control
            val reading = Thread.ofPlatform().daemon().start {
                val input = terminal.reader()
                while (phase == Phase.TURN && !Thread.currentThread().isInterrupted) {
                    // Approvals raised while the goal runs are asked here, one at a time.
                    val pending = approvals.poll()
                    if (pending != null) { ask(pending); continue }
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

    private fun review(argument: String?) {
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
            sink = { text -> terminal.writer().print(text); terminal.writer().flush() },
            key = { ms -> terminal.reader().read(ms.toLong().coerceAtLeast(0)) },
            theme = theme,
            rows = { terminal.height.takeIf { it > 0 } ?: 24 },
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
    /**
     * `/config <shortcut> <key>` sets a shortcut directly; without it the shortcuts are listed, or picked from and
     * rebound by pressing the new key when the terminal can draw a chooser.
     */
    private fun configure(argument: String?) {
        // A null or blank argument gives no words, so the listing or chooser is shown.
        val words = argument?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        if (words.size >= 2) {
            val action = Keys.ACTIONS.firstOrNull { it.name == words[0].lowercase() }
                ?: throw OrknuxException("No shortcut \"${words[0]}\": they are ${Keys.ACTIONS.joinToString(", ") { it.name }}.")
            if (words[1].lowercase() in setOf("default", "reset")) {
                setKey(action.name, null)
                return
            }
            // "ctrl a" and "ctrl+a" both become "ctrl+a"; setKey then decides whether it is allowed.
            setKey(action.name, words.drop(1).joinToString("+").lowercase())
            return
        }
        if (!region.ansi) {
            Keys.ACTIONS.forEach {
                say(
                    "  " + theme.accent(it.name.padEnd(9)) +
                        theme.text(Keys.label(Keys.specFor(it.name, config.keys)).padEnd(8)) + theme.muted(it.what)
                )
            }
            say(theme.muted("/config <shortcut> ctrl+<letter> sets one; /config <shortcut> default puts it back."))
            return
        }
        val chosen = chooseFrom("Shortcuts", Keys.ACTIONS) { a ->
            theme.text(a.name.padEnd(9)) +
                theme.accent(Keys.label(Keys.specFor(a.name, config.keys)).padEnd(8)) + theme.muted(a.what)
        } ?: return
        say(
            theme.muted("Press the new key for ") + theme.text(chosen.name) +
                theme.muted(" - Ctrl and a letter; Esc keeps " + Keys.label(Keys.specFor(chosen.name, config.keys)) + ".")
        )
        // Raw mode lets one key arrive without Enter; the finally block restores the saved attributes
        // even when the read throws.
        val saved = terminal.enterRawMode()
        val pressed = try {
            terminal.reader().read(0L)
        } finally {
            terminal.attributes = saved
        }
        // Esc (27) or the end of input keeps the current key.
        if (pressed == 27 || pressed < 0) {
            say(theme.muted("Kept."))
            return
        }
        val spec = Keys.specOf(pressed) ?: throw OrknuxException("That is not Ctrl and a letter; nothing was changed.")
        setKey(chosen.name, spec)
    }

    /** Binds [action] to [spec], or back to its default when [spec] is null, refusing keys already taken. */
    private fun setKey(action: String, spec: String?) {
        if (spec != null) {
            if (Keys.code(spec) == null) {
                throw OrknuxException(
                    "\"$spec\" cannot be a shortcut: only Ctrl and a letter, and not one the terminal or the line already uses (Ctrl+C, D, H, I, J, L, M, Q, U, Z). Nothing was changed."
                )
            }
            // This compares against the key each other action actually has, defaults included; rebinding
            // an action to its own key is never refused.
            Keys.ACTIONS.firstOrNull { it.name != action && Keys.specFor(it.name, config.keys) == spec }?.let {
                throw OrknuxException(
                    Keys.label(spec) + " is " + it.name + " already; give one of them another key first. Nothing was changed."
                )
            }
        }
        // Resetting removes the override, so specFor falls back to the action's default; the stored
        // result becomes the current config.
        config = store.update { it.copy(keys = if (spec == null) it.keys - action else it.keys + (action to spec)) }
        // Shortcuts can change before these are set up, and reading an unset lateinit property would
        // throw.
        if (::reader.isInitialized) bindShortcuts(reader)
        if (::region.isInitialized) region.thinkingHint = detailsHint()
        footer()
        say(
            theme.text(action) + theme.muted(" is ") + theme.accent(Keys.label(Keys.specFor(action, config.keys))) +
                theme.muted(if (spec == null) " again, its default." else " now; kept in ${store.path}.")
        )
    }

    /** `/theme reset`, `/theme <name> #rrggbb`, or the colours listed or picked from. */
    private fun theme(argument: String?) {
        val words = argument?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        if (words.firstOrNull()?.lowercase() == "reset") {
            Theme.DEFAULTS.keys.forEach { theme.set(it, null) }
            keepTheme()
            say(theme.muted("The colours are Orknux's own again."))
        } else if (words.size == 2) {
            val (name, hex) = words[0].lowercase() to words[1]
            if (!theme.set(name, hex)) {
                throw OrknuxException(
                    if (!Theme.DEFAULTS.containsKey(name)) {
                        "There is no colour called $name. The colours are ${Theme.DEFAULTS.keys.joinToString(", ")}."
                    } else {
                        "$hex is not a colour; write it as #rrggbb."
                    }
                )
            }
            keepTheme()
            say("  " + theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + theme.text(name) + theme.muted(" is now ${theme.hex(name)}."))
        } else if (!region.ansi) {
            listTheme()
        } else {
            chooseColour()
        }
    }

    private fun listTheme() {
        say(
            theme.bold("Theme") +
                theme.muted(" (${theme.depth.name.lowercase()} colour, links ${if (links.osc8) "clickable" else "written out"})")
        )
        theme.colours.forEach { (name, hex) ->
            say("  " + theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + theme.text(name.padEnd(9)) + theme.muted(hex))
        }
        say(theme.muted("/theme <name> #rrggbb changes one, /theme reset puts them back; kept in ${store.path}."))
    }

    /** Picks a colour and edits it in place until the chooser is left; the last row resets them all. */
    private fun chooseColour() {
        var at = 0
        while (true) {
            // The rows are rebuilt on every pass, so the hex and "(yours)" reflect the last edit.
            val names = Theme.DEFAULTS.keys.toList()
            val rows = names.map { name ->
                val own = theme.hex(name) == Theme.DEFAULTS[name]
                theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + name.padEnd(9) +
                    theme.muted(theme.hex(name) + if (own) "" else "  (yours)")
            } + theme.muted("Orknux's own colours, all of them")
            val chosen = chooseFrom("Theme", rows.indices.toList(), at) { rows[it] } ?: return
            // The extra row after the colours has index names.size and resets them all.
            if (chosen == names.size) {
                Theme.DEFAULTS.keys.forEach { theme.set(it, null) }
                keepTheme()
                say(theme.muted("The colours are Orknux's own again."))
                return
            }
            val name = names[chosen]
            // Reopening the chooser puts the cursor back on the colour just edited.
            at = chosen
            val typed = try {
                reader.readLine(
                    theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + name +
                        theme.muted(" (#rrggbb, empty for Orknux's own, Esc to keep) \u203a "),
                    null,
                    null as MaskingCallback?,
                    theme.hex(name),
                ).trim().also { lastBlank = false }
            } catch (e: UserInterruptException) {
                // An interrupt abandons this edit and returns to the chooser with nothing changed.
                continue
            } catch (e: EndOfFileException) {
                // End of input leaves the chooser; edits already kept stay saved.
                return
            }
            // An empty entry puts this colour back to its default.
            if (typed.isEmpty()) {
                theme.set(name, null)
            } else if (!theme.set(name, typed)) {
                say(theme.danger("$typed is not a colour; write it as #rrggbb."))
                continue
            }
            keepTheme()
        }
    }

    /** Saves the colour overrides and repaints what uses the accent. */
    private fun keepTheme() {
        config = store.update { it.copy(theme = theme.overrides()) }
        val accent = theme.hex("accent")
        listOf("COMPLETION_STYLE_LIST_STARTING", "COMPLETION_STYLE_STARTING").forEach {
            // Completion highlighting uses the accent, so it has to be set again after every colour
            // change.
            reader.setVariable(it, "fg-rgb:$accent")
        }
        footer()
    }

    private fun showRules() {
        val rules = config.commands
        say(
            theme.bold("Local command rules") +
                theme.muted(" - Java regular expressions found in the command line; first match wins.")
        )
        listOf("deny" to rules.deny, "ask" to rules.ask, "allow" to rules.allow).forEach { (name, list) ->
            say("  " + theme.accent(name) + theme.muted(if (list.isEmpty()) "  (none)" else ""))
            list.forEach { say("    " + theme.code(it)) }
        }
        say(
            theme.muted(
                "Order: deny, ask, the ask mode, allow, then sudo and the agent's 'dangerous' are asked about. In ${store.path}."
            )
        )
        handler.policy.problems.forEach { say(theme.warning(it)) }
    }

    /** Draws the approval choices, in the live region when it holds the prompt, otherwise over the current line. */
    private fun draw(inRegion: Boolean, at: ApprovalChoice, writer: PrintWriter) {
        if (inRegion) {
            region.asking(ApprovalBox.choices(theme, at))
            return
        }
        // Holding the lock keeps other terminal writes from landing between the print and the flush.
        synchronized(out) {
            // The carriage return and erase-line sequence clear the whole row first, so a shorter redraw
            // leaves nothing of the previous one behind.
            writer.print("\r\u001b[2K" + ApprovalBox.choices(theme, at))
            writer.flush()
        }
    }

    /** Screen rows the lines take when wrapped at [wide] columns; an empty line still takes one. */
    private fun rowsOf(wide: Int, l: List<String>): Int =
        l.sumOf { ((visibleLength(it) - 1) / wide + 1).coerceAtLeast(1) }

    /** The lines shown in both views, after a blank one. */
    private fun both(lines: List<String>): List<Pair<String, View>> =
        listOf("" to View.BOTH) + lines.map { it to View.BOTH }

    companion object {
        const val RELEASE_NOTE_LINES = 40
        const val DEVICE_GRACE_MILLIS = 15000L

        private val WHILE_WORKING = setOf(
            "attach",
            "detach",
            "open",
            "thinking",
            "effort",
            "subagents",
            "sessions",
            "usage",
            "mode",
            "rules",
            "orkx-web-chat",
            "orkx-web-session",
            "orkx-web-agent-settings",
            "update",
            "help",
            "copy-image",
            "version"
        )

        const val DETAILS = -100
        const val SESSIONS = -101
        const val SEND_NOW = -102
        const val SESSION_COUNT_MILLIS = 5000L
        const val LIVE_MILLIS = 4000L
        const val FOLLOW_MILLIS = 1500L
        const val FOLLOW_LINES = 1000
        const val MAIN = "main"
        const val CURSOR_ANSWER_MILLIS = 800L
        const val STARTING_LOOK_MILLIS = 2000L
        const val SLASH_ROWS = 8
        const val THINKING_LINES = 5

        /** The release-notes lines: the markdown body rendered for the terminal, indented by two
         * spaces, and clamped to [most] lines (pointing at the changelog beyond it). Empty when
         * there are no notes to show. */
        fun releaseNotes(
            theme: Theme,
            markdown: String?,
            width: Int,
            most: Int = 40,
        ): List<String> {
            if (markdown.isNullOrBlank()) return emptyList()
            val rendered = Markdown(theme, width = { width }).render(markdown.trim()).removeSuffix("\n")
            // Blank lines only for spacing: keep each run (a gap after a paragraph or heading)
            // as a single one, and never an opening one.
            val lines = mutableListOf<String>()
            for (line in rendered.split('\n')) {
                if (line.isBlank()) {
                    if (lines.lastOrNull()?.isNotBlank() == true) lines.add(line)
                } else {
                    lines.add(line)
                }
            }
            if (lines.size <= most) return lines.map { "  $it" }
            // Cut on the last paragraph break within the limit, if there is one.
            val breakAt = lines.subList(0, most).indexOfLast { it.isBlank() }.takeIf { it > 0 } ?: most
            val note = theme.muted("  …and more: https://project.example/blob/main/CHANGELOG.md")
            // The output may run two lines past the kept ones: a blank spacer, then the note.
            return lines.subList(0, breakAt).map { "  $it" } + listOf("", note)
        }

        fun size(bytes: Long): String =
            when {
                // 1_048_576 is 1024 × 1024, so 1_572_864 bytes gives "1.5 MB". The decimal mark
                // follows the default locale.
                bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
                // Integer division truncates: 1536 bytes shows as "1 KB".
                bytes >= 1024 -> "${bytes / 1024} KB"
                else -> "${bytes} B"
            }
    }

    /** A decision waiting on the user. */
    private class Pending(
        val request: RunRequest,
        val decision: Decision,
        val answer: CompletableFuture<Approval> = CompletableFuture(),
    )

    /** An entry in a listing: its label, agent, description, status, token count, and the
     *  action that shows it. */
    private data class Listed(
        val label: String,
        val agent: String,
        val about: String,
        val status: String,
        val tokens: String,
        val show: () -> Unit,
    )

    /** A session a lookup resolved to, its kind, and its chat if any. */
    private data class Found(
        val session: Subagent,
        val kind: String,
        val chat: String? = null,
    )
}

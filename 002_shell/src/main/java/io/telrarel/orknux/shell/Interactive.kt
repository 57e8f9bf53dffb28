package io.telrarel.orknux.shell

import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.jline.reader.Binding
import org.jline.reader.LineReader
import org.jline.terminal.Terminal
import org.jline.utils.AttributedString
import org.jline.utils.Status

class Interactive(private val terminal: Terminal,
                  private val store: ConfigStore,
                  private var config: Config,
                  private val api: Api,
                  private val named: Pair<String?, String?> = null to null) {

    private enum class Phase {
        READING,
        TURN,
        OTHER
    }

    private val theme = Theme(config.theme)

    private val links = Links(Links.osc8For(config.links, theme.depth), api.client.server)

    private val out = Any()

    private val start: Path = Path.of(System.getProperty("user.dir"))

    private lateinit var reader: LineReader

    // JLine's status bar at the foot of the terminal
    private var status: Status? = null

    private lateinit var conversation: Conversation

    @Volatile private var active: Conversation? = null

    private val sideChats = LinkedHashMap<String, Conversation>()

    private var workspaces: List<Workspace> = emptyList()

    private var agents: List<Agent> = emptyList()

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

    @Volatile private var liveThinking: String? = null

    @Volatile private var thinkingSince: Long = 0L

    @Volatile private var wakeForApproval = false

    @Volatile private var sessionsAsked = false

    @Volatile private var lastTurn: TurnRenderer? = null
    private var lastThinking: List<ThinkingBlock> = emptyList()

    private val attachments: MutableList<Attachment> = ArrayList()

    private val approvals = LinkedBlockingQueue<Pending>()

    private var prefill: String? = null

    // Update news looked up once at start, given up on after a short wait
    private val startingNews: UpdateNews? by lazy {
        runCatching {
            // A timeout or failure gives null through runCatching; a get timeout does not cancel
            // the future, so the check may still finish in the background.
            CompletableFuture.supplyAsync { DailyCheck.run(store, Updater(), quiet = true) }
                .get(STARTING_LOOK_MILLIS, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    private val imageChips = ImageChips()

    private val pictures: MutableList<ShownPicture> = ArrayList()

    private val clipboard by lazy { Clipboards.find() }

    @Volatile private var slashAt: Int = 0

    @Volatile private var slashDismissed: String? = null

    @Volatile private var listingTyped: String? = null

    private val completions by lazy { Completions(CompletionSourceBridge(this)) }

    private var bound: Map<String, Int> = emptyMap()

    private var defaultMain: Map<String, Binding>? = null

    @Volatile private var spoken: Reading? = null

    private val heardQueue = LinkedBlockingQueue<String>()

    private val transcribing = AtomicInteger()

    private val ahead = StringBuilder()

    private val queued = CopyOnWriteArrayList<String>()

    @Volatile private var promptFollow = false

    @Volatile private var aheadChoices: List<Completion> = emptyList()

    @Volatile private var aheadAt: Int = 0

    private var aheadDismissed: String? = null

    @Volatile private var lastBlank = true

    private var welcomeLines: Int = 0

    private val transcript = Transcript()

    /**
     * Thinking starts unfolded only when the config says exactly "expanded".
     */
    @Volatile private var unfolded = config.thinking == "expanded"

    private val startedAt = System.currentTimeMillis()

    @Volatile private var titled: String? = null

    @Volatile private var viewing: String = ""

    @Volatile private var viewed: Subagent? = null

    private val followed = ConcurrentHashMap<String, Int>()

    @Volatile private var reading: String? = null

    private var readingRoot: String? = null

    @Volatile private var sessionCount: Int = 0

    private var sessionCountFor: String? = null

    @Volatile private var sessionCountAt: Long = 0L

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
        handler = CommandHandler(policy, runner, RunApprover(this), deviceReport(), { (active ?: conversation).mode }, { homeRoot() })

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
    }
}

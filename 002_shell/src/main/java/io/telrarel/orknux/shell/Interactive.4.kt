package io.telrarel.orknux.shell

import java.nio.file.Files
import java.nio.file.Path
import org.jline.reader.Binding
import org.jline.reader.EndOfFileException
import org.jline.reader.LineReader
import org.jline.reader.MaskingCallback
import org.jline.reader.UserInterruptException
import org.jline.terminal.Terminal

class Interactive(private val terminal: Terminal, internal val api: Api, private val theme: Theme, private val start: Path) {
    private lateinit var reader: LineReader
    internal lateinit var conversation: Conversation
    private var workspaces: List<Workspace> = emptyList()
    @Volatile private var phase: Phase = Phase.OTHER
    private lateinit var region: LiveRegion
    private val goals = GoalApi(api)
    internal val attachments: MutableList<Attachment> = mutableListOf() // images queued for the next message
    private val approvals = java.util.concurrent.LinkedBlockingQueue<Pending>()
    private var prefill: String? = null // text to put in the bar at the next prompt
    private val imageChips = ImageChips(api, { conversation.alert(it) }, ::footer)
    private var bound: Map<String, Int> = emptyMap() // key per shortcut action as bound now
    private var defaultMain: Map<String, Binding>? = null // the main keymap's bindings before any shortcut was bound
    private val ahead = StringBuilder() // typed ahead during a turn, offered at the next prompt
    private val queued = java.util.concurrent.CopyOnWriteArrayList<String>() // what was typed while a turn ran, waiting to be sent when it ends, in order
    @Volatile private var lastBlank = false
    @Volatile private var viewing = "" // the sub-agent in view, empty for the main chat
    @Volatile private var viewed: Subagent? = null
    private val followed = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private var skills: List<Skill>? = null
    @Volatile private var sessionsAsked = false // set when the sessions key interrupted the prompt, so the interrupt opens the sessions list
    @Volatile private var wakeForApproval = false // set when an arriving approval interrupted the prompt, so the interrupt only re-reads it
    private var models: List<Model>? = null

    private enum class Phase {
        READING, // waiting on the prompt
        TURN, // a turn is running
        OTHER, // none of the above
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
}

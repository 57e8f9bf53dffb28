package io.telrarel.orknux.shell

import io.telrarel.orknux.shell.TurnRenderer.Companion.argumentSummary
import io.telrarel.orknux.shell.TurnRenderer.Companion.oneLine
import io.telrarel.orknux.shell.TurnRenderer.Companion.tokens
import io.telrarel.orknux.shell.TurnRenderer.Companion.wrapped
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtLeast

class Interactive(
    private val api: Api,
    private val theme: Theme,
    private val links: Links,
    private val start: Path,
) {

    /** The chat the user is writing in. */
    private lateinit var conversation: Conversation

    /** The chats the user has opened by mentioning their agents. */
    private val sideChats = LinkedHashMap<String, Conversation>()

    /** The live region: the phase and its detail for the session being read. */
    private lateinit var region: LiveRegion

    /** Whether thinking is shown unfolded: its last lines under the phase. */
    @Volatile private var unfolded = false

    /** The session being read. Empty: the chat's. */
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
    @Volatile private var sessionCount = 0
    /** The chat the [sessionCount] belongs to: it invalidates the cache when it changes. */
    private var sessionCountFor: String? = null
    /** When the sessions were counted: to not ask again on every refresh. */
    @Volatile private var sessionCountAt = 0L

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

}

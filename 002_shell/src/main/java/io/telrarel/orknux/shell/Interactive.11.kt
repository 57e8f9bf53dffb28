package io.telrarel.orknux.shell

import java.nio.file.Path
import java.util.Locale
import org.jline.terminal.Terminal

class Interactive(
    private val terminal: Terminal,
    private var config: Config,
    private val theme: Theme,
    private val start: Path,
) {
    private lateinit var conversation: Conversation
    private val sideChats = LinkedHashMap<String, Conversation>()
    private lateinit var device: DeviceLoop
    @Volatile
    private var phase = Phase.READING
    private lateinit var region: LiveRegion
    @Volatile
    private var goal: GoalState? = null
    private val startedAt = System.currentTimeMillis()
    @Volatile
    private var titled: String? = null
    @Volatile
    private var viewed: Subagent? = null
    @Volatile
    private var sessionCount = 0
    @Volatile
    private var updateWaiting: String? = null

    private enum class Phase { READING, TURN, OTHER }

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
}

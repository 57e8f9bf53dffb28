package io.telrarel.orknux.shell

import java.nio.file.Path
import org.jline.utils.Status

class Interactive(
    private val store: ConfigStore,
    private var config: Config,
    internal val api: Api,
    private val theme: Theme,
    private val links: Links,
    private val start: Path,
    private val sideChats: LinkedHashMap<String, Conversation>,
    private val goals: GoalApi,
) {

    private var status: Status? = null

    internal lateinit var conversation: Conversation

    @Volatile
    private var active: Conversation? = null

    @Volatile
    private var goal: GoalState? = null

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
}

package io.telrarel.orknux.shell

import java.nio.file.Path

class Interactive(
    internal val api: Api,
    private val store: ConfigStore,
    private val start: Path,
    internal var agents: List<Agent>,
    private val theme: Theme,
    private val links: Links,
) {
    internal lateinit var conversation: Conversation

    private var skills: List<Skill>? = null

    /**
     * Written by the update-check thread and read or cleared from the session thread, so each sees
     * the other's last write.
     */
    @Volatile
    private var updateWaiting: String? = null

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
            var first = getStartingNews() == null
            while (true) {
                // A failed check yields null instead of ending the loop, so later checks still
                // run.
                val found = runCatching { DailyCheck.run(store, Updater(), first = first) }.getOrNull()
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
        store.update { it.copy(lastUpdateCheckAt = System.currentTimeMillis(), availableVersion = latest.version) }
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
}

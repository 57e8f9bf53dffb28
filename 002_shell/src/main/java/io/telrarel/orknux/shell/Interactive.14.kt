package io.telrarel.orknux.shell

import java.nio.file.Files
import java.nio.file.Path

internal class Interactive(
    private var config: Config,
    private val api: Api,
    private val theme: Theme,
    private val links: Links,
    private val start: Path,
) {
    /** The chat the user is in. */
    internal lateinit var conversation: Conversation

    /** Side chats kept alongside the main conversation. */
    private val sideChats = linkedMapOf<String, Conversation>()

    /** The workspaces, as last fetched by /workspace. */
    private var workspaces: List<Workspace> = emptyList()

    /** The enabled agents of the current workspace. */
    internal var agents: List<Agent> = emptyList()

    /** The last answer's renderer; /open reads its links. Null until an answer has arrived. */
    @Volatile
    private var lastTurn: TurnRenderer? = null

    /** The thinking of the last turn shown. */
    private var lastThinking: List<ThinkingBlock> = emptyList()

    /** Files that go with the next message. */
    internal val attachments = mutableListOf<Attachment>()

    /** What the screen editor should show in the input line next. */
    private var prefill: String? = null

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

    /** The skills within the current agent's reach, as last fetched by /skill. */
    private var skills: List<Skill>? = null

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

}

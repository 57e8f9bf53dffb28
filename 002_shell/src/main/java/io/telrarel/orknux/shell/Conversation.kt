package io.telrarel.orknux.shell

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * A conversation with the server: the open chat, the tokens and cost it has used so far, and
 * the stream of the reply in progress.
 */
class Conversation(
    val api: Api,
    var workspace: Workspace,
    var agent: Agent?,
    var mode: String,
) {
    /** The open chat; null until one is started or resumed, and again after [clear]. */
    var chat: Chat? = null; private set

    /**
     * Tokens and cost so far: restored from the chat on a resume, accumulated from each reply's
     * Done, and refreshed from the chat after each turn.
     */
    @Volatile var usage: Usage = Usage(); private set
    /** Characters streamed for the reply in progress, used to estimate the tokens written so far. */
    @Volatile private var streamedChars: Long = 0
    /** The size last reported by a Writing event for the call in progress. */
    private var writingChars: Long = 0

    /** Messages sent that the server has not yet reported as read. */
    @Volatile var waitingToBeRead: Int = 0; private set

    /** The reasoning effort to apply to the chat; null for the default. */
    @Volatile var effort: String? = null

    /** The LLM session behind the open chat, taken from Session events or from the chat itself. */
    @Volatile var llmSessionId: String? = null; private set

    /** Reading and decoding rates observed in this conversation. */
    val speeds = Speeds()

    /** The stream the current reply arrives on, while it arrives; closing it stops waiting for the answer. */
    private val body = AtomicReference<InputStream?>(null)

    /**
     * Set by the first call to interrupt, so a second call closes the stream instead of asking the
     * server again; cleared whenever a new reply starts being followed.
     */
    @Volatile var interruptedOnce: Boolean = false; private set

    /** Whether the chat talks to Claude Code instead of [agent]. */
    @Volatile var claudeCode: Boolean = false; private set

    /** Estimated tokens written so far for the reply in progress. */
    val writingSoFar: Long get() = streamedChars / CHARS_PER_TOKEN

    /**
     * Raises the usage to at least the given token counts and resets the streamed-character
     * estimate.
     *
     * @return whether the usage changed
     */
    fun sessionSoFar(inputTokens: Long, outputTokens: Long): Boolean {
        // Read once so the comparison and the copy both work from the same usage even if another
        // thread replaces it.
        val u = usage
        // Counts never go down here: a report lower than or equal to both known counts is ignored,
        // and the estimate keeps running.
        if (inputTokens <= u.inputTokens && outputTokens <= u.outputTokens) return false
        usage = u.copy(
            inputTokens = maxOf(u.inputTokens, inputTokens),
            outputTokens = maxOf(u.outputTokens, outputTokens),
        )
        // The reported counts now cover what was streamed, so the estimate starts again from zero;
        // for example 400 streamed characters had shown as 100 tokens.
        streamedChars = 0
        return true
    }

    /** Counts a message sent that has not yet been read. */
    fun sentNow() {
        // Not atomic; concurrent calls may lose a count. Done resets it to zero.
        waitingToBeRead++
    }

    /** Updates the counters from one event of the reply's stream. */
    fun heard(event: ChatEvent) {
        when (event) {
            is ChatEvent.PersonRead -> if (waitingToBeRead > 0) waitingToBeRead--
            is ChatEvent.Chunk -> streamedChars += event.text.length
            is ChatEvent.Thinking -> streamedChars += event.text.length
            // Writing reports the running size of the call in progress: only the growth is new.
            is ChatEvent.Writing -> {
                // Only growth counts: a Writing of 120 after one of 100 adds 20 characters, and a
                // smaller size adds nothing but becomes the new base.
                if (event.chars > writingChars) streamedChars += event.chars - writingChars
                writingChars = event.chars.toLong()
            }
            // The call is complete; the next Writing belongs to a new one.
            is ChatEvent.Called -> writingChars = 0
            is ChatEvent.Done -> {
                // A finished reply leaves nothing pending: the estimate, the call size and unread
                // messages all start from zero.
                streamedChars = 0
                writingChars = 0
                waitingToBeRead = 0
            }
            else -> {}
        }
    }

    /** Forgets the open chat, its usage and its LLM session. */
    fun clear() {
        // The agent, mode and effort are kept so the next chat starts with them.
        chat = null
        usage = Usage()
        llmSessionId = null
    }

    /**
     * Takes up [chosen] with its session, effort and usage. A chat in plan mode switches to plan;
     * otherwise plan falls back to auto and any other mode is kept.
     */
    fun resume(chosen: Chat) {
        chat = chosen
        llmSessionId = chosen.llmSessionId
        effort = chosen.reasoningEffort
        usage = Usage(chosen.inputTokens, chosen.outputTokens, chosen.cachedInputTokens)
        // Plan mode follows the chat: a chat not in plan does not leave the shell in plan, and
        // auto is used instead.
        mode = when {
            chosen.mode == "PLAN" -> "plan"
            mode == "plan" -> "auto"
            else -> mode
        }
    }

    /** Chooses [next] as the agent; the open chat, if any, is switched to it. */
    fun choose(next: Agent) {
        agent = next
        claudeCode = false
        // The server's reply replaces the open chat so its agent stays in step.
        chat?.let { chat = api.chooseAgent(it.id, next.id) }
    }

    /** Switches to Claude Code, opening a chat if none is open. */
    fun chooseClaudeCode() {
        claudeCode = true
        agent = Agent(CLAUDE_CODE, "My Claude Code", null, true, emptyList(), emptyList())
        // Opens a chat first if none is open, which through open already tries the same switch;
        // this call then makes it definite.
        chat = api.chooseClaudeCode(open().id)
    }

    /** Sets the open chat's mode to the server form of [mode] if it differs. */
    fun syncMode() {
        val open = chat ?: return
        val wanted = Modes.serverMode(mode)
        if (open.mode != wanted) chat = api.setMode(open.id, wanted)
    }

    /** Sets the reasoning effort; the open chat, if any, is updated too. */
    fun chooseEffort(value: String?) {
        effort = value
        chat?.let { chat = api.setEffort(it.id, value) }
    }

    /**
     * Returns the open chat, starting one in the workspace if there is none. A new chat is then
     * switched to Claude Code and given the chosen effort, if any; failures of either are ignored.
     */
    fun open(): Chat {
        chat?.let { return it }
        // With Claude Code the server is given no agent; the switch is made after the chat exists.
        val agentForStart = if (claudeCode) null else agent?.id
        val started = api.startChat(workspace.id, agentForStart)
        chat = started
        if (claudeCode) {
            runCatching { chat = api.chooseClaudeCode(started.id) }
        }
        llmSessionId = started.llmSessionId
        started.agentId?.let { id ->
            // No agent chosen: adopt the one the server picked.
            if (agent == null) {
                agent = Agent(id, started.agentName ?: "agent", null, true, emptyList(), emptyList())
            }
        }
        // The returned value is the chat as started, not the one updated by these follow-up calls.
        effort?.let { runCatching { chat = api.setEffort(started.id, it) } }
        return started
    }

    /** Sends one turn and follows its stream, passing every event to [onEvent]; refreshes the chat afterwards. */
    fun send(
        text: String,
        attachmentIds: List<Long> = emptyList(),
        voice: Boolean = false,
        onEvent: (ChatEvent) -> Unit,
    ) {
        val open = open()
        // Done before every turn so a mode changed locally since the last send reaches the server.
        syncMode()
        interruptedOnce = false
        val request = Json.obj().put("text", text)
        val ids = request.putArray("attachmentIds")
        attachmentIds.forEach { ids.add(it) }
        request.put("voice", voice)
        try {
            api.client.stream(
                "/api/chats/${open.id}/stream",
                request,
                opened = { body.set(it) },
            ) { frame ->
                val event = ChatEvent.of(frame)
                // Counters are updated before the listener sees the event, so it reads current
                // estimates.
                heard(event)
                when (event) {
                    is ChatEvent.Done -> {
                        // Tokens and cost accumulate across replies.
                        usage = usage.copy(
                            inputTokens = usage.inputTokens + (event.inputTokens ?: 0L),
                            outputTokens = usage.outputTokens + (event.outputTokens ?: 0L),
                            cachedInputTokens = usage.cachedInputTokens + (event.cachedInputTokens ?: 0L),
                            cost = event.cost?.let { (usage.cost ?: 0.0) + it } ?: usage.cost,
                        )
                        // Only a positive decoding rate is recorded.
                        event.generatedPerSecond?.takeIf { it > 0 }?.let { speeds.decoded(it) }
                    }
                    is ChatEvent.Reading -> speeds.read(event.processed)
                    is ChatEvent.Titled -> chat = chat?.copy(title = event.title)
                    is ChatEvent.Session -> llmSessionId = event.id
                    else -> {}
                }
                // Every event is passed on, including those handled above.
                onEvent(event)
            }
        } finally {
            // Cleared even when the stream fails or is closed by interrupt, so a later interrupt
            // does not close a finished stream.
            body.set(null)
        }
        // Runs only if streaming did not throw; the chat's own counts then replace the sums built
        // from Done events, while the cost keeps its sum.
        refresh()
    }

    /** Reloads the open chat and takes its session and token counts; failures are ignored. */
    fun refresh() {
        val open = chat ?: return
        runCatching { api.chat(open.id) }.getOrNull()?.let {
            chat = it
            // A chat without a session keeps the one already known from Session events.
            it.llmSessionId?.let { id -> llmSessionId = id }
            usage = usage.copy(
                inputTokens = it.inputTokens,
                outputTokens = it.outputTokens,
                cachedInputTokens = it.cachedInputTokens,
            )
        }
    }

    /** Starts following an answer arriving on [stream]. */
    fun following(stream: InputStream) {
        interruptedOnce = false
        body.set(stream)
    }

    /** The followed answer has ended. */
    fun followed() = body.set(null)

    /**
     * The first call asks the server to interrupt the open chat; a second one closes the stream
     * the answer arrives on. Returns the message to show.
     */
    fun interrupt(): String {
        val open = chat ?: return "Nothing is running."
        if (!interruptedOnce) {
            interruptedOnce = true
            runCatching { api.interrupt(open.id) }
            return "Interrupting… (Ctrl+C again to stop waiting)"
        }
        // Closing makes the blocked read in send fail, so send leaves without waiting for the
        // answer.
        runCatching { body.get()?.close() }
        return "Stopped waiting for the answer."
    }
}

const val CLAUDE_CODE = "claude-code"

/** Rough number of characters per token. */
private const val CHARS_PER_TOKEN = 4L

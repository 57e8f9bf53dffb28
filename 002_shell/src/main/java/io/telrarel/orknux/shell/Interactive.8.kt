package io.telrarel.orknux.shell

import java.io.InterruptedIOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.jline.terminal.Terminal
import org.jline.utils.Status

class Interactive(
    private val terminal: Terminal,
) {
    private val api = Api()
    private val theme = Theme.create(terminal)
    // The status bar, or null; without it the status text and shortcuts are drawn under
    // the rule instead.
    private var status: Status? = null
    private lateinit var conversation: Conversation
    // The conversation whose turn is running, and the side chats opened per agent.
    @Volatile
    private var active: Conversation? = null
    private val sideChats = LinkedHashMap<String, Conversation>()

    private enum class Phase { READING, TURN, OTHER }

    // What the shell is doing: reading a line, running a turn, or something else.
    @Volatile
    private var phase = Phase.OTHER
    private lateinit var region: LiveRegion

    // Approvals waiting to be asked; the key loop asks them during a turn.
    private val approvals = LinkedBlockingQueue<Pending>()

    // What is being read aloud, if anything; stopped on interrupt.
    @Volatile
    private var spoken: Reading? = null

    // What the user is typing while a turn runs.
    private val ahead = StringBuilder()

    // Messages typed during a turn, held for when it ends.
    private val queued = CopyOnWriteArrayList<String>()

    // When set, the key loop stops once no working subagent is followed, and Ctrl-C or Esc
    // return to the main chat.
    @Volatile
    private var promptFollow = false
    @Volatile
    private var aheadChoices: List<Completion> = emptyList()
    @Volatile
    private var aheadAt = 0
    // The line as it was when Esc closed its completions.
    private var aheadDismissed: String? = null
    // The followed subagent's name, empty when none is followed, and the subagent itself.
    @Volatile
    private var viewing = ""
    @Volatile
    private var viewed: Subagent? = null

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
        sending.forEach { target.sentNow(); say("", null, ""); for (line in userLines(it)) say(line, null, ""); say(theme.muted("  sent now - the agent reads it at its next step"), null, "") }
        say("", null, "")
    }
}

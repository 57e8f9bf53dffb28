package io.telrarel.orknux.shell

import java.util.concurrent.LinkedBlockingQueue
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.jvm.internal.Ref
import org.jline.reader.LineReader
import org.jline.reader.MaskingCallback
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal
import org.jline.utils.NonBlockingReader

class Interactive(
  private val terminal: Terminal,
  private val store: ConfigStore,
  private var config: Config,
  private val theme: Theme,
) {
  // Lock for writes that go straight to the terminal.
  private val out = Any()
  private lateinit var reader: LineReader
  @Volatile private var active: Conversation? = null
  private lateinit var handler: CommandHandler
  @Volatile private var phase: Phase = Phase.OTHER
  private lateinit var region: LiveRegion
  @Volatile private var wakeForApproval: Boolean = false
  @Volatile internal var lastTurn: TurnRenderer? = null
  private var lastThinking: List<ThinkingBlock> = emptyList()
  private val approvals = LinkedBlockingQueue<Pending>()
  private val ahead = StringBuilder()
  @Volatile private var promptFollow: Boolean = false
  @Volatile private var aheadChoices: List<Completion> = emptyList()
  @Volatile private var aheadAt: Int = 0
  private var aheadDismissed: String? = null
  @Volatile private var unfolded: Boolean = false

  private enum class Phase { READING, TURN, OTHER }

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
    selectDraw(inRegion, this, at, writer)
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
        selectDraw(inRegion, this, at, writer)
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
}

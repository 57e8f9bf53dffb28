package io.telrarel.orknux.shell

import java.nio.file.Path
import org.jline.keymap.KeyMap
import org.jline.reader.LineReader
import org.jline.reader.Reference
import org.jline.reader.Widget
import org.jline.reader.impl.DefaultParser
import org.jline.reader.impl.history.DefaultHistory
import org.jline.terminal.Terminal

class Interactive(
  private val terminal: Terminal,
  private val store: ConfigStore,
  private var config: Config,
  internal val api: Api,
  private val named: Pair<String, String?>,
  private val theme: Theme,
) {

  internal lateinit var conversation: Conversation
  internal var agents: List<Agent> = emptyList()
  @Volatile private var sessionsAsked = false
  internal val attachments = mutableListOf<Attachment>()
  /**
   * The news is looked up once, the first time setUp reads it.
   */
  private val startingNews: UpdateNews? by lazy { Updates.news() }
  private val imageChips = ImageChips()
  /**
   * The outcome of opening, failure included, is kept and reused by later pastes.
   */
  private val clipboard by lazy { runCatching { Clipboards.open() } }
  @Volatile private var slashAt = 0
  @Volatile private var slashDismissed: String? = null
  @Volatile private var updateWaiting: String? = null

  // Moves the cursor to the first column of the row just above the bar.
  private fun toFoot() {
    // A height of 0 or less means the size is unknown, so the cursor is left where it is.
    val rows = terminal.height.takeIf { it > 0 } ?: return
    // With 40 rows and a 3-row bar, this writes ESC[37;1H. The row never drops below 1.
    terminal.writer().print("\u001b[${(rows - barRows()).coerceAtLeast(1)};1H")
    terminal.writer().flush()
  }

  private fun setUp() {
    val who = config.user?.let { " as $it" } ?: ""
    say(theme.bold(theme.accent("Orknux Shell")) + theme.muted(" ${Version.VERSION} · ${api.client.server}$who"))
    // A null answer means no verdict, and the session goes on.
    api.compatibility()?.let { (ok, reason) ->
      if (!ok) throw OrknuxException(reason ?: "This server does not take this client.")
    }

    val workspace = Connection.workspace(api, config, named.first) { all ->
      chooseFrom("Workspaces", all) { it.name }
    } ?: throw OrknuxException("No workspace chosen.")

    agents = api.agents(workspace.id).filter { it.enabled }
    val agent = Connection.agent(agents, config, named.second) {
      api.chats(workspace.id)
    }

    conversation = Conversation(api, workspace, agent, config.mode)
    // Runs only after conversation is set, because it reads it.
    remember()
    // A null agent means the conversation goes to whichever agent was last used.
    val name = agent?.name ?: "the one you last talked to"
    say(
      theme.muted("Workspace ") + theme.text(workspace.name) +
        theme.muted(" · agent ") + theme.text(name) +
        theme.muted(" · mode ") + modeLabel(),
    )
    say(
      theme.muted(
        "/help for commands · @agent to ask another agent · ${keyName("details")} expands " +
          "thoughts and tool calls · ${keyName("sessions")} sessions · ${pasteKey()} pastes a picture " +
          "· Shift+Tab switches mode · Ctrl+C interrupts · Ctrl+D quits",
      ),
    )
    startingNews?.let { found ->
      // A withdrawn build gets its own warning line, then the usual offer.
      found.withdrawn?.let {
        say(
          theme.warning("This version, ${Version.VERSION}, was withdrawn: $it")
            + theme.muted(" · /update"),
        )
      }

      found.newer?.let {
        say(
          theme.muted("Orknux Shell ") + theme.accent(it) +
            theme.muted(" is out - ") + theme.accent("/update") + theme.muted(" to install it."),
        )
        // Kept so that /update knows which version to offer.
        updateWaiting = it
      }
    }
    say("")
  }

  // Saves the workspace, agent and mode to the config; skipped for Claude Code conversations.
  private fun remember() {
    val c = conversation
    if (c.claudeCode) return
    config = store.update {
      it.copy(workspaceId = c.workspace.id, workspaceName = c.workspace.name, agentId = c.agent?.id,
        agentName = c.agent?.name, mode = c.mode)
    }
  }

  private fun buildReader(): LineReader {
    val parser = DefaultParser()
    // A line ending in a backslash is not submitted; the reader asks for more input under the
    // two-space secondary prompt.
    parser.setEofOnEscapedNewLine(true)
    // A line with an unclosed quote is still submitted instead of waiting for the closing quote.
    parser.setEofOnUnclosedQuote(false)
    parser.setEofOnUnclosedBracket()
    parser.setEscapeChars(charArrayOf('\\'))
    parser.setQuoteChars(charArrayOf('"', '\''))

    // The history file sits next to the config file.
    val history = store.path.resolveSibling("orknux-shell.history")
    val reader = ShellLineReader(terminal, { repaint() }, ::barRows, ::slashChoices)
    reader.history = DefaultHistory()
    reader.setParser(parser)
    reader.completer = completer()
    reader.setVariable(LineReader.HISTORY_FILE, history)
    reader.setVariable(LineReader.SECONDARY_PROMPT_PATTERN, "  ")
    reader.setVariable(LineReader.INDENTATION, 2)
    // A lone ESC waits at most 200 ms for the rest of an escape sequence.
    reader.setVariable(LineReader.AMBIGUOUS_BINDING, 200L)
    // Completion list colours: the accent on the typed prefix, muted
    // descriptions and groups, and no background except on the selection.
    val accent = theme.hex("accent")
    listOf(
      "COMPLETION_STYLE_LIST_BACKGROUND" to "bg:default",
      "COMPLETION_STYLE_BACKGROUND" to "bg:default",
      "COMPLETION_STYLE_LIST_STARTING" to "fg-rgb:$accent",
      "COMPLETION_STYLE_STARTING" to "fg-rgb:$accent",
      "COMPLETION_STYLE_LIST_DESCRIPTION" to "fg:bright-black",
      "COMPLETION_STYLE_DESCRIPTION" to "fg:bright-black",
      "COMPLETION_STYLE_LIST_GROUP" to "fg:bright-black,bold",
      "COMPLETION_STYLE_GROUP" to "fg:bright-black,bold",
      "COMPLETION_STYLE_LIST_SELECTION" to "fg:default,bg-rgb:#27354d",
      "COMPLETION_STYLE_SELECTION" to "fg:default,bg-rgb:#27354d",
    ).forEach { (name, style) -> reader.setVariable(name, style) }
    reader.option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
    // Typing "(" would otherwise be "helped" with an automatic ")".
    reader.option(LineReader.Option.INSERT_BRACKET, false)
    // Each prompt starts on a fresh line even when output left the cursor mid-line.
    reader.option(LineReader.Option.AUTO_FRESH_LINE, true)
    reader.option(LineReader.Option.CASE_INSENSITIVE, true)
    // The slash list is stepped by the arrow widgets below, not by JLine's menu.
    reader.option(LineReader.Option.AUTO_MENU_LIST, false)

    // After typing or erasing, the list selection starts over, and a
    // dismissal only holds while the buffer is unchanged.
    listOf("self-insert", "backward-delete-char").forEach { name ->
      val plain = reader.widgets[name] ?: return@forEach
      reader.widgets[name] = Widget {
        plain.apply().also {
          slashAt = 0
          val typed = reader.buffer.toString()
          // Any edit that changes the buffer brings back a list hidden with Esc.
          if (slashDismissed != typed) slashDismissed = null
        }
      }
    }
    // Esc hides the slash list until the buffer changes.
    reader.widgets["orknux-close-list"] = Widget {
      if (slashChoices(reader).isNotEmpty()) slashDismissed = reader.buffer.toString()
      true
    }
    reader.widgets["orknux-cycle-mode"] = Widget {
      cycleMode()
      true
    }
    // Enter submits, so a line break needs its own keys: shift+enter where
    // the terminal reports it (kitty's keyboard protocol, xterm's
    // modifyOtherKeys), alt+enter elsewhere.
    reader.widgets["orknux-newline"] = Widget {
      reader.buffer.write("\n")
      true
    }
    reader.widgets["orknux-thinking"] = Widget {
      toggleDetails()
      true
    }

    reader.widgets["orknux-sessions"] = Widget {
      // Set before the interrupt is raised, so the flag is already true by the time the interrupt
      // reaches the reader.
      sessionsAsked = true
      terminal.raise(Terminal.Signal.INT)
      true
    }

    val keys = reader.keyMaps[LineReader.MAIN]!!
    // ESC [ Z is what terminals send for Shift+Tab.
    keys.bind(Reference("orknux-cycle-mode"), "\u001b[Z")
    bindShortcuts(reader)
    // Ctrl+L repaints the screen.
    reader.widgets["orknux-clear-screen"] = Widget {
      repaint()
      true
    }
    keys.bind(Reference("orknux-clear-screen"), KeyMap.ctrl('L'))
    keys.bind(Reference("orknux-close-list"), KeyMap.esc())
    // The shift+enter sequences arrive only where the terminal sends them.
    listOf("\u001b\r", "\u001b\n", "\u001b[13;2u", "\u001b[27;2;13~")
      .forEach { keys.bind(Reference("orknux-newline"), it) }
    // Enter takes the highlighted completion and submits it in one press;
    // with no list behind it, it submits what is typed.
    reader.widgets["orknux-accept"] = Widget {
      // An index past the end of the list replaces nothing, and the typed line is submitted as it
      // stands.
      slashChoices(reader).getOrNull(slashAt)?.let {
        reader.buffer.clear()
        // The trailing whitespace of the completion is dropped, so the submitted line ends with
        // the command itself.
        reader.buffer.write(it.value.trimEnd())
      }
      reader.callWidget(LineReader.ACCEPT_LINE)
      true
    }
    // Ctrl+M is carriage return, the code Enter sends.
    keys.bind(Reference("orknux-accept"), KeyMap.ctrl('M'))

    // Tab fills in the highlighted completion with a space after it instead
    // of submitting; with no list it does what Tab did before.
    val tabBefore = keys.getBound("\t")
    reader.widgets["orknux-tab"] = Widget {
      val word = slashChoices(reader).getOrNull(slashAt)
      if (word != null) {
        reader.buffer.clear()
        reader.buffer.write(word.value.trimEnd() + " ")
        slashAt = 0
      } else when (val fallback = tabBefore) {
        is Reference -> reader.callWidget(fallback.name())
        is Widget -> fallback.apply()
        else -> Unit
      }
      true
    }
    keys.bind(Reference("orknux-tab"), "\t")

    // Down/up step the list while one is on screen; otherwise they do what
    // they always did (history). Both key encodings are covered.
    listOf("\u001b[B" to 1, "\u001bOB" to 1, "\u001b[A" to -1, "\u001bOA" to -1)
      .forEach { (sequence, step) ->
        // Kept directly: re-reading a binding the Widget overwrote would find
        // the Widget again and loop.
        val before = keys.getBound(sequence)
        // Each key encoding gets its own widget, named from the sequence minus its ESC, for
        // example "orknux-arrow-[B".
        val name = "orknux-arrow-${sequence.drop(1)}"
        reader.widgets[name] = Widget {
          val shown = slashChoices(reader)
          // The selection wraps at both ends: at 0 with three choices, Up lands on 2.
          if (shown.isNotEmpty()) slashAt = Math.floorMod(slashAt + step, shown.size)
          else when (val moved = before) {
            is Reference -> reader.callWidget(moved.name())
            is Widget -> moved.apply()
            else -> Unit
          }
          true
        }
        keys.bind(Reference(name), sequence)
      }

    bindPictures(reader)

    return reader
  }

  private fun bindPictures(r: LineReader) {
    val keys = r.keyMaps[LineReader.MAIN] ?: return

    // Ctrl+V and Alt+V both paste from the clipboard.
    r.widgets["orknux-paste"] = Widget {
      pasteClipboard(r)
      true
    }
    keys.bind(Reference("orknux-paste"), KeyMap.ctrl('V'))
    keys.bind(Reference("orknux-paste"), KeyMap.alt('v'))

    // Backspace at the end of a picture chip removes the whole chip and its
    // attachment.
    r.widgets["backward-delete-char"]?.let { deleting ->
      r.widgets["backward-delete-char"] = Widget {
        // Null means no chip ends at the cursor, and Backspace keeps its usual behaviour.
        val at = imageChips.endingAt(r.buffer.toString(), r.buffer.cursor())
        if (at == null) deleting.apply()
        else {
          val (chip, length) = at
          r.buffer.backspace(length)
          // The attachment is removed only if the chip was still known.
          imageChips.remove(chip)?.let(attachments::remove)
          footer()
          true
        }
      }
    }

    // A paste made up only of picture file paths is replaced by those
    // pictures as attachments; any other paste stays as text.
    r.widgets["begin-paste"]?.let { pasting ->
      r.widgets["begin-paste"] = Widget {
        val before = r.buffer.toString()
        val at = r.buffer.cursor()
        val done = pasting.apply()
        val after = r.buffer.toString()
        val inserted = after.length - before.length
        // Only when the paste grew the buffer and left the text before the cursor untouched does
        // the inserted text sit right at the old cursor position.
        if (inserted > 0 && after.startsWith(before.substring(0, at))) {
          // What the paste put in the buffer is the characters it arrived as.
          val text = after.substring(at, at + inserted)
          // Only when every detected path is a picture is the paste taken as pictures.
          val paths = PastedPaths.detect(text)?.takeIf { names ->
            names.all { Pictures.typeOf(it) != null }
          }
          if (paths != null) {
            // The cursor goes to the end of the pasted text, so backspacing by its length removes
            // exactly the paste and nothing typed before it.
            r.buffer.cursor(at + inserted)
            r.buffer.backspace(inserted)
            paths.forEach { pastePicture(r, Path.of(it)) }
          }
        }
        done
      }
    }
  }

  // The paste key to advertise: Alt+V in Windows Terminal, on Windows and
  // under WSL, Ctrl+V elsewhere.
  private fun pasteKey(): String = when {
    // Windows Terminal sets WT_SESSION in the shells it starts.
    System.getenv("WT_SESSION").isNullOrBlank().not() -> "Alt+V"
    Platform.isWindows() || Clipboards.isWsl() -> "Alt+V"
    else -> "Ctrl+V"
  }

}

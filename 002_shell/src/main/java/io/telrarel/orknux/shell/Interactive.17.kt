package io.telrarel.orknux.shell

import java.io.PrintWriter
import org.jline.reader.EndOfFileException
import org.jline.reader.LineReader
import org.jline.reader.MaskingCallback
import org.jline.reader.UserInterruptException
import org.jline.terminal.Terminal

/**
 * The interactive shell: a prompt, tool-call approvals and instant local commands.
 *
 * @param terminal the terminal, raw mode held only while a key is read.
 * @param store persists the user's shortcuts and colours across restarts.
 * @param config the current settings, replaced whenever the store is updated.
 */
class Interactive(
  private val terminal: Terminal,
  private val store: ConfigStore,
  private var config: Config,
  private val theme: Theme,
  private val links: Links,
) {
  /** Guards writes to the terminal. */
  private val out = Any()
  private lateinit var reader: LineReader
  private lateinit var handler: CommandHandler
  private lateinit var region: LiveRegion
  @Volatile private var lastBlank = false

  /**
   * `/config <shortcut> <key>` sets a shortcut directly; without it the shortcuts are listed, or picked from and
   * rebound by pressing the new key when the terminal can draw a chooser.
   */
  private fun configure(argument: String?) {
    // A null or blank argument gives no words, so the listing or chooser is shown.
    val words = argument?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
    if (words.size >= 2) {
      val action = Keys.ACTIONS.firstOrNull { it.name == words[0].lowercase() }
        ?: throw OrknuxException("No shortcut \"${words[0]}\": they are ${Keys.ACTIONS.joinToString(", ") { it.name }}.")
      if (words[1].lowercase() in setOf("default", "reset")) {
        setKey(action.name, null)
        return
      }
      // "ctrl a" and "ctrl+a" both become "ctrl+a"; setKey then decides whether it is allowed.
      setKey(action.name, words.drop(1).joinToString("+").lowercase())
      return
    }
    if (!region.ansi) {
      Keys.ACTIONS.forEach {
        say(
          "  " + theme.accent(it.name.padEnd(9)) +
            theme.text(Keys.label(Keys.specFor(it.name, config.keys)).padEnd(8)) + theme.muted(it.what)
        )
      }
      say(theme.muted("/config <shortcut> ctrl+<letter> sets one; /config <shortcut> default puts it back."))
      return
    }
    val chosen = chooseFrom("Shortcuts", Keys.ACTIONS) { a ->
      theme.text(a.name.padEnd(9)) +
        theme.accent(Keys.label(Keys.specFor(a.name, config.keys)).padEnd(8)) + theme.muted(a.what)
    } ?: return
    say(
      theme.muted("Press the new key for ") + theme.text(chosen.name) +
        theme.muted(" - Ctrl and a letter; Esc keeps " + Keys.label(Keys.specFor(chosen.name, config.keys)) + ".")
    )
    // Raw mode lets one key arrive without Enter; the finally block restores the saved attributes
    // even when the read throws.
    val saved = terminal.enterRawMode()
    val pressed = try {
      terminal.reader().read(0L)
    } finally {
      terminal.attributes = saved
    }
    // Esc (27) or the end of input keeps the current key.
    if (pressed == 27 || pressed < 0) {
      say(theme.muted("Kept."))
      return
    }
    val spec = Keys.specOf(pressed) ?: throw OrknuxException("That is not Ctrl and a letter; nothing was changed.")
    setKey(chosen.name, spec)
  }

  /** Binds [action] to [spec], or back to its default when [spec] is null, refusing keys already taken. */
  private fun setKey(action: String, spec: String?) {
    if (spec != null) {
      if (Keys.code(spec) == null) {
        throw OrknuxException(
          "\"$spec\" cannot be a shortcut: only Ctrl and a letter, and not one the terminal or the line already uses (Ctrl+C, D, H, I, J, L, M, Q, U, Z). Nothing was changed."
        )
      }
      // This compares against the key each other action actually has, defaults included; rebinding
      // an action to its own key is never refused.
      Keys.ACTIONS.firstOrNull { it.name != action && Keys.specFor(it.name, config.keys) == spec }?.let {
        throw OrknuxException(
          Keys.label(spec) + " is " + it.name + " already; give one of them another key first. Nothing was changed."
        )
      }
    }
    // Resetting removes the override, so specFor falls back to the action's default; the stored
    // result becomes the current config.
    config = store.update { it.copy(keys = if (spec == null) it.keys - action else it.keys + (action to spec)) }
    // Shortcuts can change before these are set up, and reading an unset lateinit property would
    // throw.
    if (::reader.isInitialized) bindShortcuts(reader)
    if (::region.isInitialized) region.thinkingHint = detailsHint()
    footer()
    say(
      theme.text(action) + theme.muted(" is ") + theme.accent(Keys.label(Keys.specFor(action, config.keys))) +
        theme.muted(if (spec == null) " again, its default." else " now; kept in ${store.path}.")
    )
  }

  /** `/theme reset`, `/theme <name> #rrggbb`, or the colours listed or picked from. */
  private fun theme(argument: String?) {
    val words = argument?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
    if (words.firstOrNull()?.lowercase() == "reset") {
      Theme.DEFAULTS.keys.forEach { theme.set(it, null) }
      keepTheme()
      say(theme.muted("The colours are Orknux's own again."))
    } else if (words.size == 2) {
      val (name, hex) = words[0].lowercase() to words[1]
      if (!theme.set(name, hex)) {
        throw OrknuxException(
          if (!Theme.DEFAULTS.containsKey(name)) {
            "There is no colour called $name. The colours are ${Theme.DEFAULTS.keys.joinToString(", ")}."
          } else {
            "$hex is not a colour; write it as #rrggbb."
          }
        )
      }
      keepTheme()
      say("  " + theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + theme.text(name) + theme.muted(" is now ${theme.hex(name)}."))
    } else if (!region.ansi) {
      listTheme()
    } else {
      chooseColour()
    }
  }

  private fun listTheme() {
    say(
      theme.bold("Theme") +
        theme.muted(" (${theme.depth.name.lowercase()} colour, links ${if (links.osc8) "clickable" else "written out"})")
    )
    theme.colours.forEach { (name, hex) ->
      say("  " + theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + theme.text(name.padEnd(9)) + theme.muted(hex))
    }
    say(theme.muted("/theme <name> #rrggbb changes one, /theme reset puts them back; kept in ${store.path}."))
  }

  /** Picks a colour and edits it in place until the chooser is left; the last row resets them all. */
  private fun chooseColour() {
    var at = 0
    while (true) {
      // The rows are rebuilt on every pass, so the hex and "(yours)" reflect the last edit.
      val names = Theme.DEFAULTS.keys.toList()
      val rows = names.map { name ->
        val own = theme.hex(name) == Theme.DEFAULTS[name]
        theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + name.padEnd(9) +
          theme.muted(theme.hex(name) + if (own) "" else "  (yours)")
      } + theme.muted("Orknux's own colours, all of them")
      val chosen = chooseFrom("Theme", rows.indices.toList(), at) { rows[it] } ?: return
      // The extra row after the colours has index names.size and resets them all.
      if (chosen == names.size) {
        Theme.DEFAULTS.keys.forEach { theme.set(it, null) }
        keepTheme()
        say(theme.muted("The colours are Orknux's own again."))
        return
      }
      val name = names[chosen]
      // Reopening the chooser puts the cursor back on the colour just edited.
      at = chosen
      val typed = try {
        reader.readLine(
          theme.paint(name, "\u2588\u2588\u2588\u2588") + " " + name +
            theme.muted(" (#rrggbb, empty for Orknux's own, Esc to keep) \u203a "),
          null,
          null as MaskingCallback?,
          theme.hex(name),
        ).trim().also { lastBlank = false }
      } catch (e: UserInterruptException) {
        // An interrupt abandons this edit and returns to the chooser with nothing changed.
        continue
      } catch (e: EndOfFileException) {
        // End of input leaves the chooser; edits already kept stay saved.
        return
      }
      // An empty entry puts this colour back to its default.
      if (typed.isEmpty()) {
        theme.set(name, null)
      } else if (!theme.set(name, typed)) {
        say(theme.danger("$typed is not a colour; write it as #rrggbb."))
        continue
      }
      keepTheme()
    }
  }

  /** Saves the colour overrides and repaints what uses the accent. */
  private fun keepTheme() {
    config = store.update { it.copy(theme = theme.overrides()) }
    val accent = theme.hex("accent")
    listOf("COMPLETION_STYLE_LIST_STARTING", "COMPLETION_STYLE_STARTING").forEach {
      // Completion highlighting uses the accent, so it has to be set again after every colour
      // change.
      reader.setVariable(it, "fg-rgb:$accent")
    }
    footer()
  }

  private fun showRules() {
    val rules = config.commands
    say(
      theme.bold("Local command rules") +
        theme.muted(" - Java regular expressions found in the command line; first match wins.")
    )
    listOf("deny" to rules.deny, "ask" to rules.ask, "allow" to rules.allow).forEach { (name, list) ->
      say("  " + theme.accent(name) + theme.muted(if (list.isEmpty()) "  (none)" else ""))
      list.forEach { say("    " + theme.code(it)) }
    }
    say(
      theme.muted(
        "Order: deny, ask, the ask mode, allow, then sudo and the agent's 'dangerous' are asked about. In ${store.path}."
      )
    )
    handler.policy.problems.forEach { say(theme.warning(it)) }
  }

  /** Draws the approval choices, in the live region when it holds the prompt, otherwise over the current line. */
  private fun draw(inRegion: Boolean, at: ApprovalChoice, writer: PrintWriter) {
    if (inRegion) {
      region.asking(ApprovalBox.choices(theme, at))
      return
    }
    // Holding the lock keeps other terminal writes from landing between the print and the flush.
    synchronized(out) {
      // The carriage return and erase-line sequence clear the whole row first, so a shorter redraw
      // leaves nothing of the previous one behind.
      writer.print("\r\u001b[2K" + ApprovalBox.choices(theme, at))
      writer.flush()
    }
  }

  /** Screen rows the lines take when wrapped at [wide] columns; an empty line still takes one. */
  private fun rowsOf(wide: Int, l: List<String>): Int =
    l.sumOf { ((visibleLength(it) - 1) / wide + 1).coerceAtLeast(1) }

  /** The lines shown in both views, after a blank one. */
  private fun both(lines: List<String>): List<Pair<String, View>> =
    listOf("" to View.BOTH) + lines.map { it to View.BOTH }
}

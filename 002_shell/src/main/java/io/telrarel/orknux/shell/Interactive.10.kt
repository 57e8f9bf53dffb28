package io.telrarel.orknux.shell

import org.jline.reader.LineReader
import org.jline.terminal.Terminal
import org.jline.utils.AttributedString
import org.jline.utils.Status

class Interactive(private val terminal: Terminal, private val theme: Theme) {

    /** Status bar at the bottom of the screen. */
    private var status: org.jline.utils.Status? = null

    /** Lock for everything written to the terminal. */
    private val out = Any()

    private lateinit var reader: LineReader
    private lateinit var region: LiveRegion
    /** Which phase the shell is in. */
    @Volatile private var phase: Phase = Phase.OTHER
    /** Latest thinking text, shown when details are unfolded. */
    @Volatile private var liveThinking: String? = null
    /** Pending attachments. */
    private val attachments: MutableList<Attachment> = mutableListOf()
    /** Images attached as chips. */
    private val imageChips = ImageChips()
    /** The last line shown was blank; a second blank line is skipped. */
    @Volatile private var lastBlank = false
    /** Everything said, kept for repaints. */
    private val transcript = Transcript()
    /** Details view is on. */
    @Volatile private var unfolded = false
    /**
     * Empty means the main transcript; only then is the welcome kept at the top on repaint.
     */
    @Volatile private var viewing: String = ""

    private enum class Phase { READING, TURN, OTHER }

    /** One-line, clipped transcript record for local device runs. */
    private fun deviceReport() = object : DeviceReport {
        override fun running(request: RunRequest, approval: String) {
            if (region.active)
                region.phase("local:" + request.command,
                    "Running here: " + theme.muted(TurnRenderer.clip(TurnRenderer.oneLine(request.command), 60)))
        }

        override fun ran(request: RunRequest, result: RunResult, approval: String) {
            val code = if (result.exitCode == 0) theme.success("exit 0")
                else theme.danger("exit ${result.exitCode}")
            // While the live region is up, runs with nothing notable stay quiet;
            // approval, truncation and timeouts are worth showing.
            val notable = listOfNotNull(
                "approved".takeIf { approval == "person" },
                "output cut to the last 30k".takeIf { result.truncated },
                "stopped at its time limit".takeIf { result.timedOut },
            )
            // Ordinary runs stay quiet while the live region is up.
            if (region.active && notable.isEmpty()) return
            val join = (listOf("${result.seconds}s") + notable).joinToString(" · ")
            // A blank line separates the record from live-region output.
            if (region.active) say("")
            // With a width of 80, the command is clipped to 76 characters, leaving room for the "$
            // " prefix.
            say(theme.dim(theme.muted("$ ${TurnRenderer.clip(TurnRenderer.oneLine(request.command), width() - 4)}")))
            say(theme.dim("  ⎿ ") + code + theme.dim(theme.muted(" · $join")))
        }

        override fun refused(request: RunRequest, why: String) {
            say(theme.dim(theme.muted("$ ${TurnRenderer.clip(TurnRenderer.oneLine(request.command), width() - 4)}")))
            say(theme.dim("  ⎿ ") + theme.danger(why))
        }

        override fun notice(text: String) {
            say("")
            say(theme.muted(text))
            say("")
        }

        override fun error(text: String) {
            say("")
            say(theme.warning(text))
            say("")
        }
    }

    /** Records a line in the transcript and shows it when it belongs to the
     *  current view; multi-line text is said line by line. */
    private fun say(text: String, view: View = View.BOTH, owner: String = viewing) {
        if (text.contains('\n')) {
            // Trailing newline is dropped first so it adds no empty row; a "\r" left by CRLF text
            // is cut from each row.
            for (row in text.removeSuffix("\n").split('\n')) say(row.removeSuffix("\r"), view, owner)
            return
        }
        transcript.add(text, view, owner)
        // The line is always kept in the transcript, even when hidden, so a later repaint or a
        // switch of view can show it.
        if (owner != viewing || !Transcript.shown(view, unfolded)) return
        val blank = stripAnsi(text).isBlank()
        // Only shown lines update lastBlank, so two blank lines in a row never both reach the
        // screen.
        if (blank && lastBlank) return
        lastBlank = blank
        // While the live region is up it places the line; otherwise printAbove keeps the prompt
        // below the text.
        if (::region.isInitialized && region.active) region.line(text)
        else synchronized(out) {
            if (::reader.isInitialized) reader.printAbove(text)
            else {
                terminal.writer().println(text)
                terminal.writer().flush()
            }
        }
    }

    /** Lines for the folded view and lines for the full view. */
    private fun sayEither(folded: List<String>, full: List<String>) {
        // Owner "" ties these lines to the main view, where viewing is empty.
        folded.forEach { say(it, View.FOLDED, "") }
        full.forEach { say(it, View.FULL, "") }
    }

    /**
     * Number of leading transcript lines that repaint keeps at the top of the screen.
     */
    private var welcomeLines = 0

    /** Toggles the details view and repaints the transcript. */
    private fun toggleDetails() {
        // Live thinking text is shown only in the details view.
        unfolded = !unfolded
        if (::region.isInitialized) {
            region.thinkingHint = detailsHint()
            region.thinking(if (unfolded) liveThinking else null)
        }
        repaint()
    }

    /** Clears the screen and draws the transcript of the current view again. */
    private fun repaint() {
        // Repainting needs ANSI control sequences; without them the screen is left as it is.
        if (!::region.isInitialized || !region.ansi) return
        val rows = terminal.height
        // A height of zero or less means the size is unknown, so no layout can be computed.
        if (rows <= 0) return
        val lines = transcript.lines(unfolded, viewing)
        val draw = {
            // Screen rows the lines take when wrapped at the given width.
            fun rowsOf(wide: Int, l: List<String>): Int =
                l.sumOf { maxOf(1, (stripAnsi(it).length + wide - 1) / wide) }

            val w = terminal.writer()
            // Synchronized output: supporting terminals present the frame whole.
            w.print("\u001b[?2026h\u001b[r\u001b[H\u001b[2J\u001b[3J")
            w.flush()
            // Resize and reset the status bar before the footer is drawn.
            runCatching { status?.resize(); status?.reset() }
            footer()
            w.print("\u001b[H")

            // The welcome stays at the top; the rest of the transcript is
            // pinned to the bottom edge, above the live region.
            val room = rows - barRows()
            val below = if (region.active) region.lines().size.coerceAtLeast(1) else 1
            val wide = width()
            val head = if (viewing.isEmpty()) lines.take(welcomeLines) else emptyList()
            val rest = lines.drop(head.size)
            val gap = room - rowsOf(wide, lines) - below
            head.forEach { w.print("$it\r\n") }
            if (gap > 0) w.print("\r\n".repeat(gap))
            rest.forEach { w.print("$it\r\n") }
            Trace.log("repaint th=[${Thread.currentThread().name}] h=$rows w=$wide room=$room below=$below " +
                "bars=${barRows()} welcome=$welcomeLines head=${head.size} rest=${rest.size} " +
                "rowsOf(all)=${rowsOf(wide, lines)} gap=$gap phase=$phase regionActive=${region.active} " +
                "statusNull=${status == null}")
            region.forget()
            region.dropHeld()
            region.afterLine(lines.lastOrNull() ?: "")
            w.flush()
        }
        synchronized(out) {
            // Holding the region exclusively keeps it from drawing in the middle of the cleared
            // screen.
            if (region.active) region.exclusive(draw) else draw()
        }
        // Redraw the live region, or the prompt while reading input.
        if (region.active) region.redraw()
        else if (::reader.isInitialized && phase == Phase.READING)
            // Prompt redraw failures are ignored; only a ShellLineReader can redraw its prompt.
            runCatching {
                (reader as? ShellLineReader)?.let {
                    it.setPrompt(framedPrompt()); it.redrawPrompt()
                }
            }
        // Closes the synchronized frame opened in draw, after the region or prompt redraw, so
        // those appear in the same frame.
        terminal.writer().print("\u001b[?2026l")  // Synchronized output end
        terminal.writer().flush()
    }

    /** Rows taken by the status bar. */
    private fun barRows(): Int = 4

    /**
     * An unknown width of 0 falls back to 100 columns.
     */
    private fun width(): Int = terminal.width.takeIf { it > 0 } ?: 100

    /** Status bar: an accented rule, the status row, a blank row and the shortcuts. */
    private fun footer() {
        header()
        // Without a status bar, only the live region is redrawn.
        if (::region.isInitialized && region.active && status == null) {
            region.redraw()
            return
        }
        val st = status ?: return
        // Fall back to ASCII when the encoding lacks box drawing.
        val rule = (if (region.ansi && LiveRegion.unicodeFor(terminal.encoding()?.name())) "─" else "-")
            .let { theme.accent(it.repeat((width() - 1).coerceAtLeast(1))) }
        val lines = listOf(rule, " ${statusText()}", "", " ${shortcuts()}")
        val draw = {
            runCatching {
                // Each row is clipped to width - 1 for the same reason as the rule.
                st.update(lines.map { AttributedString.fromAnsi(LiveRegion.clip(it, width() - 1)) })
                header(lines.size)
            }
        }
        synchronized(out) {
            // The region may not exist yet, for example while the welcome is drawn.
            if (::region.isInitialized) region.exclusive(draw) else draw()
        }
    }

    /** Attachments that have no image chip. */
    private fun unnamedAttachments(): List<Attachment> =
        attachments.filter { a -> imageChips.attachments.none { it.id == a.id } }

    /** The status row, built from its left and right parts. */
    private fun statusText(): String {
        val (left, mid) = statusParts()
        return oneRow(left, mid)
    }

    /** The shortcut hints, joined on one line. */
    private fun shortcuts(): String {
        return theme.muted(listOf("/help",
            keyName("details") + " details",
            keyName("sessions") + " sessions",
            "Shift+Tab mode",
            pasteKey() + " paste",
            "Ctrl+C stop", "Ctrl+D quit").joinToString(" · "))
    }

}

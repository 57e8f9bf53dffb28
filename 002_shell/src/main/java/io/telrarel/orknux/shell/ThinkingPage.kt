package io.telrarel.orknux.shell

/**
 * The full-history reader over the last turn, drawn on the alternate screen.
 */
internal class ThinkingPage(
    private val lines: () -> List<String>,
    private val theme: Theme,
    private val rows: () -> Int,
    private val width: () -> Int,
    private val sink: (String) -> Unit,
    private val key: (timeoutMillis: Long) -> Int,
    /** A live turn: the feed keeps growing underneath, and the view follows it until you
     *  scroll away - scrolling back to the end of the page re-pins the follow. */
    private val live: Boolean = false,
    private val title: String = "The last turn, in full",
) {
    /** A page over a fixed list of lines. */
    constructor(
        fixed: List<String>,
        theme: Theme,
        rows: () -> Int,
        width: () -> Int,
        sink: (String) -> Unit,
        key: (timeoutMillis: Long) -> Int,
    ) : this({ fixed }, theme, rows, width, sink, key)

    /** Set when the page was closed with Ctrl+C. */
    var interrupted = false
        private set

    companion object {
        const val TIMEOUT = -2
        const val REFRESH_MILLIS = 300L
        const val ALTERNATE_ON = "\u001B[?1049h"
        const val ALTERNATE_OFF = "\u001B[?1049l"

        /**
         * Alternate scroll mode (`CSI ? 1007 h`): while the alternate buffer is showing, the
         * terminal turns wheel notches into Up/Down arrows. Only on while the page is showing.
         */
        const val WHEEL_AS_ARROWS_ON = "\u001B[?1007h"
        const val WHEEL_AS_ARROWS_OFF = "\u001B[?1007l"
    }

    /** Shows the page until it is closed: arrows, j/k and space scroll, PgUp/PgDn turn pages,
     *  Home/End jump; q, Esc or Ctrl+O close it, and Ctrl+C closes it and sets [interrupted]. */
    fun show() {
        // A live view starts pinned to the end.
        var top = if (live) Int.MAX_VALUE else 0
        // The trailing sequence hides the cursor while the page is drawn.
        sink(ALTERNATE_ON + WHEEL_AS_ARROWS_ON + "\u001B[?25l")
        try {
            while (true) {
                val all = lines()
                // Header and the page line take two rows; the rest is viewport.
                val height = (rows() - 2).coerceAtLeast(1)
                // Highest useful top. With 50 lines and 20 rows the viewport is 18 rows, so last
                // is 32 and the page shows lines 33-50; with fewer lines than rows it is 0.
                val last = (all.size - height).coerceAtLeast(0)
                // A live page scrolled to the end stays pinned there as lines arrive.
                val atEnd = top >= last
                top = top.coerceIn(0, last)
                // Whole repaint inside a synchronized update, so follow-mode refreshes don't flicker.
                val frame = StringBuilder("\u001B[?2026h").append("\u001B[H")
                frame.append("\u001B[2K")
                    .append(theme.bold(title))
                    .append(theme.muted("  ↑↓ PgUp PgDn scroll · Ctrl+O, Esc or q to close"))
                    .append("\r\n")
                for (i in 0 until height) {
                    frame.append("\u001B[2K")
                         .append(LiveRegion.clip(all.getOrElse(top + i) { "" }, width() - 1)).append("\r\n")
                }
                // Index of the last shown line, 1-based. With no lines the footer reads "1-0 of
                // 0".
                val shown = if (all.isEmpty()) 0 else (top + height).coerceAtMost(all.size)
                frame.append("\u001B[2K")
                     .append(theme.muted("  ${top + 1}-$shown of ${all.size}" + if (live) " · still running" else ""))
                     .append("\u001B[?2026l")
                sink(frame.toString())
                // -2 = no key this tick: redraw, and on a follower pick up new lines too.
                val advance = if (live) REFRESH_MILLIS else -1L
                val c = key(advance)
                // Re-pin only after the key is read, so a follower that was at the end jumps to
                // the new end even on an idle tick, while a scroll key below moves from the real
                // end via coerceAtMost(last).
                if (live && atEnd) top = Int.MAX_VALUE
                when (c) {
                    'j'.code -> top = top.coerceAtMost(last) + 1
                    'k'.code -> top = top.coerceAtMost(last) - 1
                    ' '.code -> top = top.coerceAtMost(last) + height
                    3 -> { // Ctrl+C: close and report the interrupt
                        interrupted = true
                        return
                    }
                    15, -1, 'q'.code -> return // Ctrl+O, dropped stream, or quit
                    -2 -> { /* idle tick: just redraw */ }
                    27 -> when (escape()) {
                        "[6~" -> top = top.coerceAtMost(last) + height // PgDn: next page
                        "[5~" -> top = top.coerceAtMost(last) - height // PgUp: back a page
                        "[1~", "[H", "OH" -> top = 0 // Home
                        "[4~", "[F", "OF" -> top = Int.MAX_VALUE // End
                        // Arrows arrive as CSI (A/B) or SS3 (O..) depending on keypad mode.
                        "[B", "OB" -> top = top.coerceAtMost(last) + 1
                        "[A", "OA" -> top = top.coerceAtMost(last) - 1
                        "" -> return // bare Escape: close the page
                    }
                    else -> if (c < -2) return
                }
            }
        } finally {
            // Always undoes the mode changes, including on an early return or an exception, so the
            // terminal is never left on the alternate screen with a hidden cursor.
            sink("\u001B[?25h" + WHEEL_AS_ARROWS_OFF + ALTERNATE_OFF)
        }
    }

    /** Reads the rest of an escape sequence, up to its final letter or '~';
     *  empty for a bare Escape. */
    private fun escape(): String {
        // A short wait separates a bare Escape from the start of a sequence; later bytes of one
        // sequence arrive close together, so they get a shorter wait.
        val first = key(40)
        if (first < 0) return ""
        val seq = StringBuilder().append(first.toChar())
        while (true) {
            val c = key(10)
            if (c < 0) break
            seq.append(c.toChar())
            // Stops at the sequence's final byte, so "[6~" or "[A" is returned whole and the next
            // key is left unread.
            if (c.toChar().isLetter() || c == '~'.code) break
        }
        return seq.toString()
    }
}

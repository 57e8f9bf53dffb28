package io.telrarel.orknux.shell

/** A terminal menu that lets the user pick one entry, or tick several, from a list. */
class Picker(
    /** Receives terminal output; each frame is written in a single call. */
    private val sink: (String) -> Unit,
    private val key: (Long) -> Int,
    private val theme: Theme,
    private val rows: () -> Int,
    private val width: () -> Int,
    /** An extra key that closes the picker. */
    private val closeKey: Int? = null,
) {
    fun choose(title: String, labels: List<String>, current: Int = 0): Int? =
        pick(title, labels, current, many = false)?.first

    /** Several at once: Enter with nothing ticked takes the highlighted entry. */
    fun chooseMany(title: String, labels: List<String>): Set<Int>? {
        val (at, ticked) = pick(title, labels, 0, many = true) ?: return null
        // With nothing ticked, the highlighted index is returned alone.
        return ticked.ifEmpty { setOf(at) }
    }

    /** Lines the last menu occupied. */
    var lastHeight: Int = 0
        private set

    private fun pick(title: String, labels: List<String>, current: Int, many: Boolean): Pair<Int, Set<Int>>? {
        if (labels.isEmpty()) return null
        val ticked = sortedSetOf<Int>()
        // Visible rows: the terminal height less six, at least three, at most the whole list.
        var at = current.coerceIn(0, labels.lastIndex)
        val height = (rows() - 6).coerceAtLeast(3).coerceAtMost(labels.size)
        // Starts with the current entry near the middle of the view while keeping the view inside
        // the list.
        var top = (at - height / 2).coerceIn(0, labels.size - height)
        var drawn = 0
        var typed = ""

        fun lines(): List<String> {
            if (at < top) top = at
            if (at >= top + height) top = at - height + 1
            val gutter = "${labels.size}".length + 1
            val out = ArrayList<String>()
            val section = theme.bold(title) +
                theme.muted(if (many) "  ↑↓ move · Space tick · Enter take · Esc leave"
                else "  ↑↓ choose · Enter take · Esc leave")
            out += section
            for (n in top until top + height) {
                val mark = "${n + 1}.".padStart(gutter)
                val box = when {
                    !many -> ""
                    n in ticked -> theme.accent("[x] ")
                    else -> theme.muted("[ ] ")
                }
                out += if (n == at) {
                    // Each reset inside the label is followed by bold again, so the highlighted
                    // label stays bold after embedded styling.
                    theme.accent("› ") + theme.muted(mark) + " " + box +
                        theme.bold(labels[n].replace("\u001B[0m", "\u001B[0m\u001B[1m"))
                } else {
                    "  " + theme.muted(mark) + " " + box + labels[n]
                }
            }
            if (labels.size > height) {
                out += theme.muted("  ${top + 1}-${top + height} of ${labels.size}")
            }
            // Clipped one column short of the width, so no line reaches the last column and wraps.
            return out.map { LiveRegion.clip(it, width() - 1) }
        }

        fun erase() {
            if (drawn == 0) return
            val up = drawn - 1
            val s = StringBuilder("\r")
            if (up > 0) s.append("\u001B[").append(up).append('A')
            for (i in 0 until drawn) {
                s.append("\u001B[2K")
                if (i < up) s.append("\u001B[B")
            }
            if (up > 0) s.append("\u001B[").append(up).append('A')
            sink(s.toString())
        }

        // Repaints in place inside a synchronized update, clearing only the lines no longer used.
        fun draw() {
            val frame = lines()
            val s = StringBuilder("\u001B[?2026h").append('\r')
            // The cursor is left on the last line of the previous frame, so it first moves up to
            // that frame's first line.
            if (drawn > 1) s.append("\u001B[").append(drawn - 1).append('A')
            for ((i, line) in frame.withIndex()) {
                if (i > 0) s.append("\r\n")
                s.append("\u001B[2K").append(line)
            }
            // When the new frame is shorter, the leftover lines are blanked and the cursor returns
            // to the last line of the new frame.
            val left = drawn - frame.size
            if (left > 0) {
                for (i in 0 until left) s.append("\r\n").append("\u001B[2K")
                s.append("\u001B[").append(left).append('A')
            }
            s.append("\u001B[?2026l")
            sink(s.toString())
            drawn = frame.size
        }

        // Hide the cursor while the menu is shown.
        sink("\u001B[?25l")
        try {
            draw()
            while (true) {
                val k = key(-1)
                when {
                    // A negative key, including TIMEOUT, ends the menu with no answer, because the
                    // wait passes -1.
                    k < 0 -> return null
                    k == '\r'.code || k == '\n'.code -> return at to ticked.toSet()
                    // Space toggles the highlighted entry: it is removed if it was ticked,
                    // otherwise added.
                    many && k == ' '.code -> if (!ticked.remove(at)) ticked += at
                    k == 3 || k == 'q'.code -> return null
                    closeKey != null && k == closeKey -> return null
                    // Esc followed by a sequence tail is read as a navigation key, and a bare Esc
                    // closes the menu; any other tail is ignored.
                    k == 27 -> when (escape()) {
                        "[A", "OA" -> at = (at - 1).coerceAtLeast(0)
                        "[B", "OB" -> at = (at + 1).coerceAtMost(labels.lastIndex)
                        "[H", "[1~", "OH" -> at = 0
                        "[F", "[4~", "OF" -> at = labels.lastIndex
                        "[5~" -> at = (at - height).coerceAtLeast(0)
                        "[6~" -> at = (at + height).coerceAtMost(labels.lastIndex)
                        "" -> return null
                    }
                    k == 'k'.code -> at = (at - 1).coerceAtLeast(0)
                    k == 'j'.code -> at = (at + 1).coerceAtMost(labels.lastIndex)
                    k in '0'.code..'9'.code -> {
                        // Digits accumulate until the number cannot grow into another entry.
                        typed += k.toChar()
                        val n = typed.toInt()
                        if (n in 1..labels.size) at = n - 1
                        // Stops waiting once the digits typed match the width of the list size, or
                        // once another digit would overshoot it: with 12 entries, typing "2" ends
                        // at once because 20 > 12, while "1" waits for a second digit.
                        if (typed.length >= "${labels.size}".length || n * 10 > labels.size) {
                            typed = ""
                            // A single pick returns as soon as the number is settled, but with
                            // ticking enabled the number only moves the highlight.
                            if (n in 1..labels.size && !many) return at to ticked.toSet()
                        }
                    }
                }
                draw()
            }
        } finally {
            // Clear it and hand the screen back.
            lastHeight = drawn
            erase(); drawn = 0
            sink("\r\u001B[?25h")
        }
    }

    /** The tail of an escape sequence, or "" for a bare Esc. */
    private fun escape(): String {
        // Waits longer for the first byte after Esc than for the rest, which tells a lone Esc
        // apart from a key sequence; the tail ends at a letter or '~'.
        val first = key(40)
        if (first < 0) return ""
        val sb = StringBuilder().append(first.toChar())
        while (true) {
            val c = key(10)
            if (c < 0) return sb.toString()
            sb.append(c.toChar())
            if (c.toChar().isLetter() || c == '~'.code) return sb.toString()
        }
    }

    companion object {
        /** How far to scroll so a `height`-row view starting at `startRow` ends no lower than `bottom`. */
        fun scrolledBy(startRow: Int, height: Int, bottom: Int): Int =
            (startRow + height - 1 - bottom).coerceAtLeast(0)

        const val TIMEOUT = -2
    }
}

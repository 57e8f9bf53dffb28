package io.telrarel.orknux.shell

/**
 * The live rows at the foot of the screen while a turn runs: what it is doing now and for how long, the
 * thinking when it is unfolded, an approval being asked, and the rows the shell keeps under them (the
 * line being typed, the rule and, without a status bar, the status). Lines said meanwhile are printed
 * above it, and it is drawn again under them.
 *
 * Without ANSI codes nothing is drawn in place: lines are printed as they come.
 */
internal class LiveRegion(
    private val sink: (String) -> Unit,
    /** Rows the status bar holds under the region when [anchored]; the region draws relative to the cursor, so it keeps above them. */
    private val barRows: () -> Int,
    val ansi: Boolean,
    private val theme: Theme,
    private val unicode: Boolean,
) {
    private val lock = Any()

    /** Whether the region sits right above a status bar, which it must not draw over. */
    @Volatile var anchored = false

    @Volatile var active = false
        private set

    /** Whether a session other than the chat's own is in view, whose phase is shown instead. */
    @Volatile var focused = false

    /** Rows under the phase of the session in view. */
    @Volatile var focusDetail: List<String> = emptyList()

    /** A hint after the phase, such as the key that unfolds the thinking. */
    @Volatile var thinkingHint: String? = null

    private var phase: Triple<String, String, Long>? = null
    private var focus: Triple<String, String, Long>? = null
    private var halted: String? = null
    private var thinking: String? = null
    private var asking: String? = null
    private var below: () -> List<String> = { emptyList() }
    private var paused = false
    private val held = ArrayList<String>()
    private var drawn = 0
    private var beat = 0
    private var above = ""

    /** The phase [key] with its [text]; the time shown runs from when the key changed. */
    fun phase(key: String, text: String) = synchronized(lock) {
        if (phase?.first != key) halted = null
        phase = Triple(key, text, if (phase?.first == key) phase!!.third else System.currentTimeMillis())
        draw()
    }

    /** The phase of the session in view, or none; [since] is when it began, when known. */
    fun focusPhase(key: String?, text: String?, since: Long? = null) = synchronized(lock) {
        focus = if (key == null || text == null) null
        else Triple(key, text, since ?: if (focus?.first == key) focus!!.third else System.currentTimeMillis())
        draw()
    }

    /** The thinking to show under the phase, or none. */
    fun thinking(text: String?) = synchronized(lock) {
        thinking = text
        draw()
    }

    /** An approval's choices, drawn under the phase until null. */
    fun asking(line: String?) = synchronized(lock) {
        asking = line
        draw()
    }

    /** Starts drawing, with [below] under the region's own rows; [fresh] forgets the last turn's state. */
    fun start(fresh: Boolean = true, below: () -> List<String>) = synchronized(lock) {
        if (fresh) {
            phase = null
            halted = null
            thinking = null
            asking = null
        }
        this.below = below
        active = true
        paused = false
        drawn = 0
        if (ansi) sink("\u001B[?25l")
        draw()
    }

    /** Takes the region off the screen and prints what was held. */
    fun stop() = synchronized(lock) {
        if (!active) return@synchronized
        erase()
        active = false
        paused = false
        flushHeld()
        if (ansi) sink("\u001B[?25h")
    }

    /** Ends the phase with [text], which stays until the next phase. */
    fun halt(text: String) = synchronized(lock) {
        halted = text
        draw()
    }

    /** Prints [text] above the region, or holds it while the region is paused. */
    fun line(text: String) = synchronized(lock) {
        if (paused) {
            held += text
            return@synchronized
        }
        erase()
        sink("$text\r\n")
        above = text
        draw()
    }

    /** The line now right above the region, as printed by someone else. */
    fun afterLine(text: String) = synchronized(lock) { above = text }

    /** The rows the region draws. */
    fun lines(): List<String> = synchronized(lock) { frame() }

    /** Moves the spinner on and draws again. */
    fun tick() = synchronized(lock) {
        beat++
        draw()
    }

    fun redraw() = synchronized(lock) { draw() }

    /** Takes the region off the screen while something else draws there; lines said meanwhile are held. */
    fun pause() = synchronized(lock) {
        erase()
        paused = true
    }

    fun resume() = synchronized(lock) {
        paused = false
        flushHeld()
        draw()
    }

    /** Forgets the rows on screen, after the screen was cleared under it. */
    fun forget() = synchronized(lock) { drawn = 0 }

    /** Drops the held lines, after the whole transcript was drawn again. */
    fun dropHeld() = synchronized(lock) { held.clear() }

    /** Runs [block] with the region kept from drawing meanwhile. */
    fun <T> exclusive(block: () -> T): T = synchronized(lock) { block() }

    private fun flushHeld() {
        held.forEach { sink("$it\r\n") }
        held.lastOrNull()?.let { above = it }
        held.clear()
    }

    private fun frame(): List<String> {
        val rows = ArrayList<String>()
        if (stripAnsi(above).isNotBlank()) rows += ""
        val shown = if (focused) focus else phase
        when {
            halted != null && !focused -> rows += theme.warning(halted!!)
            shown != null -> {
                val spinner = if (unicode) SPINNER[beat % SPINNER.size] else ASCII[beat % ASCII.size]
                val seconds = (System.currentTimeMillis() - shown.third).coerceAtLeast(0) / 1000
                rows += theme.accent(spinner.toString()) + " " + shown.second + theme.muted(" · ${seconds}s") +
                    (thinkingHint?.let { theme.muted(" · $it") } ?: "")
            }
        }
        if (focused) rows += focusDetail
        else thinking?.let { t ->
            rows += t.lines().filter { it.isNotBlank() }.takeLast(THINKING_LINES).map { "  " + theme.muted("│ ") + theme.dim(theme.muted(it)) }
        }
        asking?.let { rows += it }
        rows += runCatching { below() }.getOrDefault(emptyList())
        return rows
    }

    /** Draws the frame from the region's first row; the terminal's wrapping is off meanwhile, so a row takes one row. */
    private fun draw() {
        if (!ansi || !active || paused) return
        val rows = frame()
        val s = StringBuilder("\u001B[?2026h\u001B[?7l")
        clear(s)
        rows.forEachIndexed { i, row -> if (i > 0) s.append("\r\n"); s.append("\u001B[2K").append(row) }
        if (rows.size > 1) s.append("\u001B[").append(rows.size - 1).append('A')
        s.append("\r\u001B[?7h\u001B[?2026l")
        drawn = rows.size
        sink(s.toString())
    }

    private fun erase() {
        if (!ansi || drawn == 0) return
        val s = StringBuilder()
        clear(s)
        drawn = 0
        sink(s.toString())
    }

    /**
     * Blanks the rows drawn and comes back to the first: above a status bar row by row, so the bar
     * stays; with nothing under the region, all that is below the cursor at once.
     */
    private fun clear(s: StringBuilder) {
        s.append('\r')
        if (!anchored) {
            if (drawn > 0) s.append("\u001B[J")
            return
        }
        for (i in 0 until drawn) {
            s.append("\u001B[2K")
            if (i < drawn - 1) s.append("\u001B[B")
        }
        if (drawn > 1) s.append("\u001B[").append(drawn - 1).append('A')
    }

    companion object {
        private val SPINNER = "⠋⠙⠹⠸⠼⠴⠦⠧⠇⠏".toCharArray()
        private val ASCII = "|/-\\".toCharArray()
        private const val THINKING_LINES = 5
        private val ESCAPE = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B\\][^\u0007]*\u0007")

        /** [text] cut to [width] visible columns, its escape codes kept; a cut line ends in an ellipsis. */
        fun clip(text: String, width: Int): String {
            if (visibleLength(text) <= width) return text
            val out = StringBuilder()
            var seen = 0
            var i = 0
            while (i < text.length) {
                val code = ESCAPE.matchAt(text, i)
                if (code != null) {
                    out.append(code.value)
                    i = code.range.last + 1
                    continue
                }
                if (seen >= width - 1) break
                val cp = text.codePointAt(i)
                out.appendCodePoint(cp)
                seen++
                i += Character.charCount(cp)
            }
            return out.append("…\u001B[0m").toString()
        }

        /** Whether the terminal's encoding can show box drawing and the spinner. */
        fun unicodeFor(encodingName: String?): Boolean = encodingName?.uppercase()?.startsWith("UTF") == true
    }
}

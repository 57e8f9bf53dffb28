package io.telrarel.orknux.server.diagram

/**
 * The diagram's writing dialect, expanded to styled runs.
 *
 * Stored text keeps its authored form; marked-up content is the meaning alone:
 * `**bold**`, `*italic*`, `__underline__`, `~~strike~~`, `[text]{#rrggbb}`, with
 * `\` escaping the literal markers `*_~[]{}\`. Malformed marks stay literal text.
 */
object DiagramStyledText {

    data class Run(val text: String, val style: Style)

    data class Style(
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val strike: Boolean = false,
        val color: String? = null,
    ) {
        val plain get() = this == PLAIN
    }

    val PLAIN = Style()

    /** `[text]{#rrggbb}`, the tag applies to the bracketed run and nothing beyond it. */
    private val COLOUR = Regex("^\\{(#[0-9a-fA-F]{6})\\}")

    private const val LITERAL = "*_~[]{}\\"

    /** Characters that can start markup; text without any of them is returned as is. */
    private val MARKS = listOf('*', '_', '~', '[', '\\')

    /** The text's content: every mark consumed, escapes resolved. */
    fun plain(text: String): String =
        if (MARKS.none { it in text }) text else runs(text).joinToString("") { it.text }

    /** One style per character of [plain]. */
    fun stylesOf(text: String): List<Style> =
        runs(text).flatMap { run -> List(run.text.length) { run.style } }

    /** Parsed runs, structurally maximal: adjacent spans with equal style are one run. */
    fun runs(text: String): List<Run> {
        val spans = buildList { read(text, PLAIN, into = this) }
        // Merging compares final styles, so `[a]{#FF0000}[b]{#ff0000}` becomes the one run "ab"
        // once colours are lowercased.
        return spans.fold(mutableListOf()) { merged, run ->
            val last = merged.lastOrNull()
            if (last != null && last.style == run.style) {
                merged[merged.size - 1] = Run(last.text + run.text, run.style)
            } else if (run.text.isNotEmpty()) {
                merged.add(run)
            }
            merged
        }
    }

    private fun read(text: String, style: Style, into: MutableList<Run>) {
        val buffer = StringBuilder()
        fun flush() {
            if (buffer.isNotEmpty()) into.add(Run(buffer.toString(), style))
            buffer.clear()
        }
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Escape: the next character is content, however it would have parsed.
            if (c == '\\' && i + 1 < text.length && text[i + 1] in LITERAL) {
                buffer.append(text[i + 1])
                i += 2
                continue
            }
            // Two-character marks first: `**` must not be read as empty `*` twice over.
            val mark = listOf("**", "__", "~~").firstOrNull { text.startsWith(it, i) }
            val closing = mark?.let { close(text, it, i + 2) }
            if (mark != null && closing != null) {
                flush()
                val inner = when (mark) {
                    "**" -> style.copy(bold = true)
                    "__" -> style.copy(underline = true)
                    else -> style.copy(strike = true)
                }
                read(text.substring(i + 2, closing), inner, into)
                i = closing + 2
            } else {
                // Only `*` has a one-character form; a lone `_` or `~` is plain text.
                if (c == '*') {
                    val end = close(text, "*", i + 1)
                    if (end != null) {
                        flush()
                        read(text.substring(i + 1, end), style.copy(italic = true), into)
                        i = end + 1
                        continue
                    }
                }
                if (c == '[') {
                    val end = bracket(text, i)
                    val colour = end?.let { COLOUR.find(text.substring(it + 1)) }
                    // An empty bracket like `[]{#000000}` stays literal, and the tag must directly
                    // follow `]` because the pattern is anchored.
                    if (end != null && colour != null && end > i + 1) {
                        flush()
                        read(text.substring(i + 1, end), style.copy(color = colour.groupValues[1].lowercase()), into)
                        // For `[a]{#ffffff}` at 0, end is 2 and the tag is 9 long, so reading
                        // resumes at 12.
                        i = end + 1 + colour.value.length
                        continue
                    }
                }
                buffer.append(c)
                i++
            }
        }
        flush()
    }

    /**
     * The index where [mark] closes a span opening at [from], or null when it never does.
     * The character after the opening and the one before the close must not be spaces,
     * which keeps arithmetic in prose (`a * b * c`) from being italicised.
     */
    private fun close(text: String, mark: String, from: Int): Int? {
        // A mark followed by whitespace or ending the text never opens a span.
        if (from >= text.length || text[from].isWhitespace()) return null
        var i = from
        while (i < text.length) {
            // Escaped content is never structure: `\*` neither closes nor pairs.
            if (text[i] == '\\' && i + 1 < text.length) {
                i += 2
                continue
            }
            // While closing an italic, a `**` pair is stepped over, so `*a **b** c*` closes at the
            // last star.
            if (mark == "*" && text.startsWith("**", i)) {
                i += 2
                continue
            }
            if (text.startsWith(mark, i) && i > from && !text[i - 1].isWhitespace()) {
                // In a run of stars, the last two close the bold, so an inner italic keeps its star.
                var close = i
                // For `**a*b***` the close lands at index 6, so the inner text is `a*b*` and b
                // comes out bold italic.
                if (mark == "**") while (text.startsWith("**", close + 1)) close++
                return close
            }
            i++
        }
        return null
    }

    /** The `]` matching the `[` at [from], escapes and nesting honoured. */
    private fun bracket(text: String, from: Int): Int? {
        // Nested pairs raise the depth, so `[a[b]c]` ends at the outer `]`; a backslash skips the
        // next character.
        var depth = 0
        var i = from
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i++
                '[' -> depth++
                ']' -> if (--depth == 0) return i
            }
            i++
        }
        return null
    }
}
